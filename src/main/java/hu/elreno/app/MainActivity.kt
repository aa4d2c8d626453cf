/*
 * Drives the app's setup flow and its home status. There is a login screen, a pairing screen that
 * asks for runtime permissions and picks the sending SIM, and a tabbed shell whose home tab shows
 * the gateway state and a phone checklist. App chooses the starting screen from the tokens in
 * SecureStore and the bound subscription id in Prefs, then switches screens through callbacks that
 * the child composables call when they finish. Prefs and SecureStore are created once per App
 * composition and passed down to every screen. The shared contacts and campaigns models are reset
 * on login and logout. The status screen reads its checks again whenever a counter is bumped on
 * resume or after a permission answer.
 */
package hu.elreno.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.contacts.ContactsApi
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.gateway.AppUpdate
import hu.elreno.app.gateway.GatewayService
import hu.elreno.app.gateway.gatewayStartRefusedLine
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Journal
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import hu.elreno.app.ui.InboundScreen
import hu.elreno.app.ui.SettingsScreen
import hu.elreno.app.ui.SmsPermissionGuide
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.campaigns.CampaignsTab
import hu.elreno.app.ui.contacts.ContactsTab
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.statusError
import hu.elreno.app.ui.theme.statusOk
import hu.elreno.app.ui.theme.statusWarn
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The single activity; within this file, moving between login, pairing and status is done by App's
 * Compose state, not by starting other activities.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The themed App: ElreNoTheme { App() }.
        setContent(content = MainActivityLabels.themedApp)
    }
}

/**
 * Top-level screens. App picks the first one from stored state: STATUS when paired, PAIR when only
 * a user token is stored, and LOGIN otherwise.
 */
private enum class Screen { LOGIN, PAIR, STATUS }

/**
 * The bottom bar iterates Tab.entries, so the order of these constants is the order of the tabs on
 * screen.
 */
private enum class Tab { HOME, CONTACTS, CAMPAIGNS, INBOUND, SETTINGS }

/** The runtime permissions the gateway needs: sending and receiving SMS, and reading the SIMs. */
private val PERMS = listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE)

/**
 * True only when every entry of PERMS is granted. POST_NOTIFICATIONS is not part of PERMS, so a
 * refused notification grant does not block pairing and does not fail the checklist.
 */
private fun hasPerms(ctx: Context): Boolean =
    PERMS.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

/** Notifications are asked for too (Android 13+), for the gateway's ongoing notification. */
private fun permsToAsk(): Array<String> =
    (if (Build.VERSION.SDK_INT >= 33) PERMS + Manifest.permission.POST_NOTIFICATIONS else PERMS).toTypedArray()

/** Active SIMs; call only with READ_PHONE_STATE granted. */
@SuppressLint("MissingPermission")
private fun activeSims(ctx: Context): List<SubscriptionInfo> =
    ctx.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList.orEmpty()

/** The device description sent with pairing: its name and this build's version code. */
private fun deviceInfo(): JSONObject = JSONObject()
    .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
    .put("app_version_code", BuildConfig.VERSION_CODE)

/** Paired: a device token and a bound SIM. */
private fun paired(prefs: Prefs, secure: SecureStore): Boolean =
    secure.get("device_token") != null && prefs.boundSubscriptionId >= 0

/**
 * The app shell: LOGIN, then PAIR, then STATUS with the five tabs. A device paired by code has no
 * account; its account tabs show a login prompt instead.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    // Prefs and SecureStore are remembered, so every recomposition reuses the same instances, and
    // the same instances are handed to each screen below.
    val prefs = remember { Prefs(ctx) }
    val secure = remember { SecureStore(ctx) }
    val scope = rememberCoroutineScope()
    // Computed only on the first composition; later moves go through the callbacks. Example: a
    // stored user token with boundSubscriptionId at -1 makes paired() false, so the app starts on
    // PAIR.
    var screen by remember {
        mutableStateOf(
            when {
                paired(prefs, secure) -> Screen.STATUS
                secure.get("user_token") != null -> Screen.PAIR
                else -> Screen.LOGIN
            }
        )
    }
    var tab by remember { mutableStateOf(Tab.HOME) }
    // Kept apart from screen because a device paired by code can be on STATUS with no user token;
    // this flag decides whether the account tabs show their content or a login prompt.
    var signedIn by remember { mutableStateOf(secure.get("user_token") != null) }
    // The formatter is installed on the shared ContactsModel inside remember, so it is set once
    // per composition of App and captures this ctx for its string lookups. A null error means no
    // HTTP response at all. Listed statuses map to their own strings, and any other status, e.g.
    // 500, falls through to err_server formatted with the error's code.
    remember {
        ContactsModel.errorText = { e ->
            when {
                e == null -> if (BuildConfig.DEBUG) ctx.getString(R.string.err_unreachable_debug)
                    else ctx.getString(R.string.err_network)
                e.http == 404 -> ctx.getString(R.string.err_not_found)
                e.http == 409 -> ctx.getString(R.string.err_duplicate)
                e.http == 422 -> ctx.getString(R.string.err_validation)
                e.http == 429 -> ctx.getString(R.string.err_too_many)
                else -> ctx.getString(R.string.err_server, e.code)
            }
        }
    }

    // Models built under another account or server must not survive a login.
    fun loggedIn() {
        ContactsModel.reset(); CampaignsModel.reset()
        // Flipping signedIn lets the account tabs swap their login prompt for their content on the
        // next recomposition.
        signedIn = true
    }

    // Logout and lost authentication: the token is dropped at once; the server is told when it
    // can still be reached.
    fun logout() {
        // The token is read before it is removed, so the server logout can still use it. The call
        // runs on App's scope and any exception is swallowed, so the local logout completes even
        // when the server is offline.
        val token = secure.get("user_token")
        secure.remove("user_token")
        ContactsModel.reset(); CampaignsModel.reset()
        signedIn = false
        screen = Screen.LOGIN
        if (token != null) scope.launch {
            try { ApiClient(prefs.baseUrl).logout(token) } catch (_: Exception) {}
        }
    }

    // Forgets only the device pairing. The device token and bound SIM are cleared, and the gateway
    // is disabled and stopped. Any user token stays, so the user lands on PAIR still signed in.
    // Setting boundSubscriptionId to -1 is what makes paired() false afterwards.
    fun unpairLocal() {
        secure.remove("device_token")
        prefs.boundSubscriptionId = -1
        prefs.gatewayEnabled = false
        ctx.stopService(Intent(ctx, GatewayService::class.java))
        screen = Screen.PAIR
    }

    when (screen) {
        // After a login, a device that is still paired goes straight to STATUS; otherwise pairing
        // comes next.
        Screen.LOGIN -> LoginScreen(prefs, secure, stringResource(R.string.login_title)) {
            loggedIn()
            screen = if (paired(prefs, secure)) Screen.STATUS else Screen.PAIR
        }
        // Logging out from pairing uses the same logout as the tabs, which drops the user token
        // and returns to LOGIN.
        Screen.PAIR -> PairScreen(prefs, secure, onPaired = { screen = Screen.STATUS }, onLogout = ::logout)
        Screen.STATUS -> {
            // Called on each recomposition of STATUS with a factory. The user token is given to
            // ContactsApi as a lambda over secure, so it is read whenever that lambda is invoked
            // rather than fixed at this point.
            val m = ContactsModel.get { ContactsApi(ApiClient(prefs.baseUrl)) { secure.get("user_token") } }
            Scaffold(bottomBar = {
                NavigationBar {
                    // One bar item per tab; tapping an item only changes tab, so every tab shares
                    // the same Scaffold and padding.
                    for (t in Tab.entries) {
                        NavigationBarItem(
                            selected = tab == t, onClick = { tab = t },
                            icon = when (t) {
                                Tab.HOME -> MainActivityLabels.homeTabIcon
                                Tab.CONTACTS -> MainActivityLabels.contactsTabIcon
                                Tab.CAMPAIGNS -> MainActivityLabels.campaignsTabIcon
                                Tab.INBOUND -> MainActivityLabels.inboundTabIcon
                                Tab.SETTINGS -> MainActivityLabels.settingsTabIcon
                            },
                            label = when (t) {
                                Tab.HOME -> MainActivityLabels.homeTabLabel
                                Tab.CONTACTS -> MainActivityLabels.contactsTabLabel
                                Tab.CAMPAIGNS -> MainActivityLabels.campaignsTabLabel
                                Tab.INBOUND -> MainActivityLabels.inboundTabLabel
                                Tab.SETTINGS -> MainActivityLabels.settingsTabLabel
                            },
                        )
                    }
                }
            }) { pad ->
                Box(Modifier.padding(pad)) {
                    // Order matters. HOME and SETTINGS are matched before the signedIn test, so
                    // they work without an account. CONTACTS, CAMPAIGNS and INBOUND all show the
                    // tab login prompt while signedIn is false.
                    when {
                        tab == Tab.HOME -> StatusScreen(prefs, secure, onUnpair = ::unpairLocal)
                        tab == Tab.SETTINGS -> SettingsScreen(prefs, secure)
                        // Logging in from the tab prompt only resets the models and sets signedIn.
                        // The screen stays STATUS, and the current tab shows its content on the
                        // next recomposition.
                        !signedIn -> LoginScreen(prefs, secure, stringResource(R.string.contacts_login_title)) { loggedIn() }
                        tab == Tab.CONTACTS -> ContactsTab(m, ::logout)
                        // The campaigns model is obtained with the contacts model m as its
                        // argument.
                        tab == Tab.CAMPAIGNS -> CampaignsTab(CampaignsModel.get(m), ::logout)
                        else -> {
                            // The inbound screen does not watch authLost or show the model's message itself.
                            LaunchedEffect(m.authLost) { checkAuthLost(m, ::logout) }
                            val snackbar = remember { SnackbarHostState() }
                            // Keyed on the message, so each new message is shown once.
                            // showSnackbar suspends until the snackbar is dismissed or times out,
                            // and only then is the message cleared, which lets the same text
                            // appear again later.
                            LaunchedEffect(m.message) { m.message?.let { snackbar.showSnackbar(it); m.message = null } }
                            InboundScreen(m, prefs)
                            // Placed after the screen inside the Box, so the snackbar is drawn
                            // over the inbound screen, anchored at the bottom.
                            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
                        }
                    }
                }
            }
        }
    }
}

/** Server, e-mail and password; [title] differs between the first screen and the tab prompt. */
@Composable
private fun LoginScreen(prefs: Prefs, secure: SecureStore, title: String, onDone: () -> Unit) {
    // Resources are captured during composition because performLogin runs later in a coroutine and
    // needs them for its messages.
    val res = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // Starts from the stored base URL. The edited value is saved, trimmed, only when login is
    // pressed.
    var server by remember { mutableStateOf(prefs.baseUrl) }
    // These are MutableState objects rather than delegated vars because performLogin receives them
    // and writes to them from its coroutine.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var show by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = brandDark, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = server, onValueChange = { server = it },
            label = MainActivityLabels.serverUrlLabel,
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it },
            label = MainActivityLabels.emailLabel,
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // The password is sent untrimmed, so a space at either end is pointed out.
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = MainActivityLabels.passwordLabel,
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
            supportingText = if (password.value != password.value.trim()) MainActivityLabels.passwordSpaceWarning else null,
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(onClick = { show = !show }) {
            Text(stringResource(if (show) R.string.password_hide else R.string.password_show))
        }
        // Shown only while non-empty; pressing login clears it before the new attempt starts.
        if (error.value.isNotEmpty()) Text(error.value, color = statusError)
        // Enabled only with a non-blank e-mail and a non-empty password. busy is set on press and
        // is not cleared here, so the button stays disabled until performLogin releases it.
        Button(
            onClick = {
                prefs.baseUrl = server.trim()
                error.value = ""
                busy.value = true
                scope.launch { performLogin(prefs, secure, onDone, res, email, password, error, busy) }
            },
            enabled = !busy.value && email.value.isNotBlank() && password.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            content = MainActivityLabels.loginButtonText,
        )
        // Static hint below the form; it has no action attached in this screen.
        Text(stringResource(R.string.register_hint), color = brandMuted, fontSize = 13.sp)
    }
}

/** Permissions, the SIM to send from and an optional pairing code. */
@Composable
private fun PairScreen(prefs: Prefs, secure: SecureStore, onPaired: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once at first composition. The permission callback below updates it afterwards.
    var granted by remember { mutableStateOf(hasPerms(ctx)) }
    var asked by remember { mutableStateOf(false) }
    // The callback ignores the returned map and calls hasPerms again, so a partly granted request
    // still counts as not granted. asked records that at least one request has been answered.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = hasPerms(ctx); asked = true
    }
    // Reread only when granted changes. activeSims needs READ_PHONE_STATE, hence the empty list
    // while it is not granted.
    val sims = remember(granted) { if (granted) activeSims(ctx) else emptyList() }
    // An index into sims, starting at the first SIM.
    var pick by remember { mutableIntStateOf(0) }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.pair_title), color = brandDark, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (!granted) {
            Text(stringResource(R.string.perm_explain), color = brandDark)
            Button(onClick = { ask.launch(permsToAsk()) }, content = MainActivityLabels.permButtonText)
            // Still refused after asking: on Android 13+ a sideloaded app must be allowed by hand.
            if (asked) SmsPermissionGuide()
        } else {
            // The wording changes with the number of SIMs: a list of more than one gets the "pick
            // one of many" text.
            Text(stringResource(if (sims.size > 1) R.string.sim_pick_many else R.string.sim_pick_one), color = brandDark)
            sims.forEachIndexed { i, s ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = i == pick, onClick = { pick = i }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = i == pick, onClick = { pick = i })
                    // simSlotIndex is zero-based, so slot 0 is shown as 1. A null carrier name is
                    // shown as an empty string.
                    Text(stringResource(R.string.sim_slot, s.simSlotIndex + 1, s.carrierName?.toString() ?: ""), color = brandDark)
                }
            }
            // Shown only with several SIMs, noting that the SIMs not chosen are left unused.
            if (sims.size > 1) Text(stringResource(R.string.sim_other_unused), color = brandMuted, fontSize = 13.sp)
            OutlinedTextField(
                value = code.value, onValueChange = { code.value = it },
                label = MainActivityLabels.pairCodeOptionalLabel,
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            error.value?.let { Text(it, color = statusError) }
            Button(
                onClick = {
                    error.value = null
                    busy.value = true
                    scope.launch {
                        // pairDevice receives the selected SubscriptionInfo and the device
                        // description. It also gets the code, error and busy states to write back,
                        // plus onPaired and onLogout so it can leave the screen.
                        pairDevice(prefs, deviceInfo(), secure, sims[pick], onPaired, ctx.resources, onLogout, code, error, busy)
                    }
                },
                enabled = !busy.value && pick < sims.size,
                modifier = Modifier.fillMaxWidth(),
                content = MainActivityLabels.pairButtonText,
            )
        }
        // Offered in both branches, so the user can leave pairing whether or not the permissions
        // were granted.
        TextButton(onClick = onLogout, content = MainActivityLabels.logoutButtonText)
    }
}

/** The HOME tab: account, SIM, the gateway switch, the phone checklist and the update card. */
@Composable
private fun StatusScreen(prefs: Prefs, secure: SecureStore, onUnpair: () -> Unit) {
    val ctx = LocalContext.current
    // A null state means the service is not running; otherwise it holds the status line the
    // service publishes.
    val state by GatewayService.state.collectAsState()
    // A local copy of the stored switch. Both buttons write the preference and this copy together,
    // so the two stay in step.
    var enabled by remember { mutableStateOf(prefs.gatewayEnabled) }
    var refused by remember { mutableStateOf<String?>(null) }
    // Bumped on every resume and after a permission answer, so the checklist is read again.
    var recheck by remember { mutableIntStateOf(0) }
    var asked by remember { mutableStateOf(false) }
    // After any permission answer the checklist is read again through recheck. asked allows the
    // manual permission guide to appear below.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        asked = true; recheck++
    }
    // Fires on every resume, including the first, so coming back from system settings refreshes
    // every check keyed on recheck. The pause hook does nothing.
    LifecycleResumeEffect(Unit) {
        recheck++
        onPauseOrDispose { }
    }
    val perms = remember(recheck) { hasPerms(ctx) }
    // Requires perms first because activeSims needs READ_PHONE_STATE. It passes only when the
    // bound subscription id is among the active SIMs.
    val simOk = remember(recheck) { perms && activeSims(ctx).any { it.subscriptionId == prefs.boundSubscriptionId } }
    val batteryOk = remember(recheck) {
        // The comparison with true turns a missing PowerManager into a failed check.
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    }
    val airplaneOff = remember(recheck) {
        // The setting is read with a default of 0, so a missing value counts as airplane mode
        // being off.
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 0
    }
    // Also keyed on state, so the counts refresh whenever the service publishes a new line, not
    // only on resume.
    val counts = remember(recheck, state) {
        val j = Journal.get(ctx)
        // Queued, being sent, and of unknown outcome.
        listOf(
            j.countIn(Journal.LEASED, Journal.ACCEPTED),
            j.countIn(Journal.DISPATCHING),
            j.countIn(Journal.UNKNOWN),
        )
    }
    val battery = remember(recheck) { ctx.getSystemService(BatteryManager::class.java) }
    // -1 stands for an unknown level when no BatteryManager is available; the low-battery test
    // below excludes it.
    val level = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
    // Server check: the device's settings are fetched with the device token.
    var serverOk by remember { mutableStateOf<Boolean?>(null) }
    var lastContact by remember { mutableStateOf<String?>(null) }
    // Restarted for each new recheck value, and a new key cancels the running check. Without a
    // device token the check returns early and serverOk keeps its previous value, which starts as
    // null.
    LaunchedEffect(recheck) {
        val token = secure.get("device_token") ?: return@LaunchedEffect
        serverOk = try {
            ApiClient(prefs.baseUrl).deviceSettings(token)
            // Set only on success, so a failed check leaves the time of the last good contact on
            // screen.
            lastContact = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
            true
        } catch (_: Exception) {
            // A check cancelled by a newer one leaves the result to that one.
            ensureActive()
            false
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(stringResource(R.string.status_title), null)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            WhiteBox {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    prefs.accountName?.let { Text(stringResource(R.string.account_line, it), color = brandDark) }
                    prefs.boundSimLabel?.let { Text(it, color = brandMuted) }
                    // The service publishes its own line; null means it is not running.
                    Text(
                        state ?: stringResource(if (enabled) R.string.gw_should_run else R.string.gw_stopped),
                        color = if (state != null) statusOk else if (enabled) statusWarn else brandMuted,
                        fontWeight = FontWeight.SemiBold,
                    )
                    refused?.let { Text(it, color = statusError) }
                    // Indexes follow the counts list: queued (LEASED plus ACCEPTED), being sent,
                    // and of unknown outcome.
                    Text(stringResource(R.string.status_counts, counts[0], counts[1], counts[2]), color = brandMuted, fontSize = 13.sp)
                    // Shown only when the battery is known to be not charging and the level is 0
                    // to 19. A null BatteryManager or a level of -1 hides it.
                    if (battery?.isCharging == false && level in 0 until 20) {
                        Text(stringResource(R.string.battery_low), color = statusWarn, fontSize = 13.sp)
                    }
                    if (enabled) {
                        // Stopping writes the preference as well as the local flag, so the choice
                        // survives this screen being recreated.
                        Button(onClick = {
                            prefs.gatewayEnabled = false
                            enabled = false
                            ctx.stopService(Intent(ctx, GatewayService::class.java))
                        }, modifier = Modifier.fillMaxWidth(), content = MainActivityLabels.gwStopButtonText)
                    } else {
                        // A refused foreground start is caught and its line is shown. Both the
                        // preference and the local flag stay true, so the card then reads that the
                        // gateway should be running.
                        Button(onClick = {
                            prefs.gatewayEnabled = true
                            enabled = true
                            refused = null
                            try {
                                ContextCompat.startForegroundService(ctx, Intent(ctx, GatewayService::class.java))
                            } catch (_: Exception) {
                                refused = gatewayStartRefusedLine(ctx)
                            }
                        }, modifier = Modifier.fillMaxWidth(), content = MainActivityLabels.gwStartButtonText)
                    }
                }
            }

            // This card appears only while the app is not exempt from battery optimisation. It
            // disappears on the next resume once the exemption is given.
            if (!batteryOk) {
                WhiteBox {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(R.string.battery_opt_title), color = brandDark, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.battery_opt_text), color = brandMuted, fontSize = 14.sp)
                        // Opens the system request for this package. The result arrives through
                        // the resume hook, not through a callback.
                        Button(onClick = {
                            @SuppressLint("BatteryLife")
                            val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
                            ctx.startActivity(i)
                        }, content = MainActivityLabels.batteryOptButtonText)
                    }
                }
            }

            WhiteBox {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.chk_title), color = brandDark, fontWeight = FontWeight.SemiBold)
                    // Each row shows its fix hint only while its check fails.
                    CheckRow(perms, R.string.chk_perms, R.string.chk_perms_fix)
                    if (!perms) {
                        // Requests the same permission set as the pairing screen, including
                        // notifications on Android 13 and later.
                        OutlinedButton(onClick = { ask.launch(permsToAsk()) }, content = MainActivityLabels.permOutlinedButtonText)
                    }
                    CheckRow(simOk, R.string.chk_sim, R.string.chk_sim_fix)
                    CheckRow(batteryOk, R.string.chk_battery, R.string.chk_battery_fix)
                    CheckRow(airplaneOff, R.string.chk_airplane, R.string.chk_airplane_fix)
                    // serverOk != false lets null, meaning not checked yet or no device token,
                    // show as passing. The all-ok line below, however, requires true.
                    CheckRow(serverOk != false, R.string.chk_server, R.string.chk_server_fix)
                    lastContact?.let { Text(stringResource(R.string.chk_last_contact, it), color = brandMuted, fontSize = 12.sp) }
                    // Every check must pass, and the server must actually have answered in the
                    // current run.
                    if (perms && simOk && batteryOk && airplaneOff && serverOk == true) {
                        Text(stringResource(R.string.chk_all_ok), color = statusOk)
                    }
                }
            }
            // Shown only after a request was answered and the permissions are still missing.
            if (!perms && asked) SmsPermissionGuide()

            // recheck is passed on so the card reads the install grant again on every resume.
            UpdateCard(prefs, secure, recheck)

            // Calls App's unpairLocal, which clears the device pairing and sends the user to PAIR.
            OutlinedButton(onClick = onUnpair, modifier = Modifier.fillMaxWidth(), content = MainActivityLabels.unpairLocalButtonText)
            Spacer(Modifier.size(24.dp))
        }
    }
}

/** One checklist line: the check, and its fix hint while it fails. */
@Composable
private fun CheckRow(ok: Boolean, label: Int, fix: Int) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The content description is null, so a screen reader gets only the row text next to the
        // icon.
        Icon(
            if (ok) Icons.Filled.CheckCircle else Icons.Filled.Warning, null,
            Modifier.size(18.dp), tint = if (ok) statusOk else statusWarn,
        )
        Column {
            Text(stringResource(label), color = brandDark, fontSize = 14.sp)
            // The fix hint appears only while the check fails.
            if (!ok) Text(stringResource(fix), color = brandMuted, fontSize = 13.sp)
        }
    }
}

/** The offered build (or the required one), its install, and a manual check. */
@Composable
private fun UpdateCard(prefs: Prefs, secure: SecureStore, recheck: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after a manual check so that the offered and required builds are read from prefs
    // again.
    val refreshTick = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    // Both values are recomputed only when refreshTick changes, that is, after a manual check.
    // They are not read again on resume.
    val newer = remember(refreshTick.intValue) { AppUpdate.newer(prefs) }
    val unsupported = remember(refreshTick.intValue) { AppUpdate.unsupported(prefs) }
    // Read again on every resume, as the grant is given in the system setting.
    val canInstall = remember(recheck) { AppUpdate.canInstall(ctx) }

    WhiteBox {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The required-update line can appear with or without an offered build below it.
            if (unsupported) Text(stringResource(R.string.update_required), color = statusError, fontWeight = FontWeight.SemiBold)
            if (newer != null) {
                Text(stringResource(R.string.update_available, newer.versionName), color = brandDark, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.update_note), color = brandMuted, fontSize = 13.sp)
                // Installing needs the "install unknown apps" grant; until then the button opens that
                // setting.
                if (!canInstall) {
                    // The grant is made in the system setting; canInstall picks it up on the next
                    // resume through recheck.
                    OutlinedButton(onClick = { AppUpdate.openInstallPermission(ctx) }) {
                        Text(stringResource(R.string.update_allow_install))
                    }
                } else {
                    // The Info captured in this composition is the one downloaded. busy disables
                    // this button and the check button while either task runs.
                    Button(
                        onClick = {
                            busy.value = true
                            note.value = ctx.getString(R.string.update_downloading)
                            scope.launch { updateCardInstall(ctx, prefs, newer, busy, note) }
                        },
                        enabled = !busy.value,
                        content = MainActivityLabels.updateButtonText,
                    )
                }
            }
            // Holds progress, "nothing newer" or an error. It stays on screen until an action
            // replaces it.
            note.value?.let { Text(it, color = brandMuted, fontSize = 13.sp) }
            // Without a device token the press does nothing and busy is left untouched.
            TextButton(
                onClick = {
                    val token = secure.get("device_token") ?: return@TextButton
                    busy.value = true
                    scope.launch { updateCardCheck(prefs, token, ctx, refreshTick, busy, note) }
                },
                enabled = !busy.value,
                content = MainActivityLabels.updateCheckTextButtonText,
            )
        }
    }
}

/**
 * Calls AppUpdate.check with its last flag true, then bumps refreshTick so UpdateCard reads prefs
 * again. The note becomes update_none when no newer build is recorded, null when one is (the card
 * then shows it), or err_network on any exception. busy is cleared in finally, before the note is
 * written.
 */
private suspend fun updateCardCheck(
    prefs: Prefs,
    token: String,
    ctx: Context,
    refreshTick: MutableIntState,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    val result = try {
        val api = ApiClient(prefs.baseUrl)
        AppUpdate.check(api, token, prefs, true)
        // The bump comes after check returns, so the recomposition it causes reads the updated
        // prefs.
        refreshTick.intValue += 1
        if (AppUpdate.newer(prefs) == null) ctx.getString(R.string.update_none) else null
    } catch (e: Exception) {
        ctx.getString(R.string.err_network)
    } finally {
        busy.value = false
    }
    note.value = result
}

/**
 * Downloads the offered build and hands the file to the installer. On success the downloading note
 * is cleared; on any exception the note shows the exception message, or ? when there is none. busy
 * is reset in finally in every case.
 */
private suspend fun updateCardInstall(
    ctx: Context,
    prefs: Prefs,
    newer: AppUpdate.Info,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    try {
        // The install starts only after the download has returned a file; a download failure skips
        // it and goes to the catch.
        val apk = AppUpdate.download(ctx, prefs, newer)
        AppUpdate.install(ctx, apk)
        note.value = null
    } catch (e: Exception) {
        note.value = ctx.getString(R.string.update_failed, e.message ?: "?")
    } finally {
        busy.value = false
    }
}
