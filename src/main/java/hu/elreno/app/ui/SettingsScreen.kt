/*
 * Shows and edits the device's send-rate and quiet-hour settings, loading them from Prefs first
 * and then refreshing them from the server if a device token is stored. Each setting lives in a
 * Compose state holder that the UI edits in place. Saving builds a JSON payload from the current
 * values and launches saveSettings in a coroutine, passing the state holders so results, field
 * errors and the status note land back on screen. applyServer and sendSettings follow the same
 * order: hand the settings JSON to applyDeviceSettings, then copy the values back out of Prefs
 * into the UI state. A time-picker dialog appears only while pickQuiet names which quiet-hour
 * bound is being edited.
 */
package hu.elreno.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.gateway.applyDeviceSettings
import hu.elreno.app.net.ApiClient
import hu.elreno.app.net.ApiException
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.statusError
import hu.elreno.app.ui.theme.statusOk
import hu.elreno.app.ui.theme.statusWarn
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalTime
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(prefs: Prefs, secure: SecureStore) {
    val ctx = LocalContext.current
    // Scope tied to this composable; the save coroutine launched here is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The state objects are also handed to saveSettings, which writes them directly.
    // Kept as a Float for the slider. It is rounded both for display and when sent.
    val rateState = remember { mutableFloatStateOf(prefs.ratePerMinute.toFloat()) }
    var rate by rateState
    val perHourState = remember { mutableStateOf(prefs.ratePerHour.toString()) }
    var perHour by perHourState
    val jitterState = remember { mutableStateOf(prefs.jitterSeconds.toString()) }
    var jitter by jitterState
    val quietOnState = remember { mutableStateOf(prefs.quietEnabled) }
    var quietOn by quietOnState
    val quietFromState = remember { mutableStateOf(prefs.quietFrom) }
    var quietFrom by quietFromState
    val quietToState = remember { mutableStateOf(prefs.quietTo) }
    var quietTo by quietToState
    // Null means no dialog is open; "from" or "to" picks which bound the dialog edits.
    var pickQuiet by remember { mutableStateOf<String?>(null) }
    val savingState = remember { mutableStateOf(false) }
    // True while a save is in flight; it disables the save button and switches its label.
    var saving by savingState
    val noteState = remember { mutableStateOf<String?>(null) }
    // Status message under the settings; null hides it, and noteOk picks green or red.
    var note by noteState
    val noteOkState = remember { mutableStateOf(true) }
    var noteOk by noteOkState
    val fieldErrorsState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Keys are server field names such as "rate_per_hour"; a key's presence marks the matching
    // text field as an error.
    var fieldErrors by fieldErrorsState

    // Passes the server JSON to applyDeviceSettings and then re-reads every value from Prefs, so
    // the fields show whatever Prefs holds afterwards rather than the raw JSON.
    fun applyServer(s: JSONObject?) {
        applyDeviceSettings(prefs, s)
        rate = prefs.ratePerMinute.toFloat()
        perHour = prefs.ratePerHour.toString()
        jitter = prefs.jitterSeconds.toString()
        quietOn = prefs.quietEnabled
        quietFrom = prefs.quietFrom
        quietTo = prefs.quietTo
    }

    // Backend a vezérlés – frissítsen onnan, ha van token (offline-ról indul).
    LaunchedEffect(Unit) {
        // Without a stored token nothing is fetched and the values loaded from Prefs stay on
        // screen.
        val token = secure.get("device_token") ?: return@LaunchedEffect
        try {
            val res = ApiClient(prefs.baseUrl).deviceSettings(token)
            applyServer(res.optJSONObject("settings"))
            // If the response has no settings_version, optInt falls back to the stored version, so
            // it is left unchanged.
            prefs.settingsVersion = res.optInt("settings_version", prefs.settingsVersion)
        } catch (e: Exception) {
            // Any failure, network or parse, only shows the offline note; the local values stay
            // editable and can still be saved.
            note = ctx.getString(R.string.settings_offline)
            noteOk = false
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(stringResource(R.string.settings_title), null)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            WhiteBox {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(stringResource(R.string.settings_rate), Modifier.weight(1f), color = brandDark, fontWeight = FontWeight.SemiBold)
                        Text(
                            rate.roundToInt().toString(),
                            color = brandPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold
                        )
                        Text(" " + stringResource(R.string.settings_per_minute), color = brandMuted)
                    }
                    // steps = 58 adds 58 stops between 1 and 60, giving 60 positions one apart, so
                    // the value moves in whole numbers such as 1, 2 … 60.
                    Slider(value = rate, onValueChange = { rate = it }, valueRange = 1f..60f, steps = 58)
                    Text(stringResource(R.string.settings_rate_scale), color = brandMuted, fontSize = 12.sp)
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Non-digits are dropped as typed, so "12a3" becomes "123"; an empty field
                        // remains possible and is sent as -1.
                        OutlinedTextField(
                            value = perHour,
                            onValueChange = { perHour = it.filter(Char::isDigit) },
                            label = SettingsScreenLabels.perHourLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            isError = "rate_per_hour" in fieldErrors,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = jitter,
                            onValueChange = { jitter = it.filter(Char::isDigit) },
                            label = SettingsScreenLabels.jitterLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            isError = "jitter_seconds" in fieldErrors,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth()
                    .background(statusWarn.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = statusWarn)
                Text(stringResource(R.string.settings_rate_warning), color = brandDark, fontSize = 14.sp)
            }

            WhiteBox {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.settings_quiet), color = brandDark, fontWeight = FontWeight.SemiBold)
                        // Shows the stored times even while quiet hours are off; the payload
                        // carries them either way.
                        Text(stringResource(R.string.settings_quiet_note, quietFrom, quietTo), color = brandMuted, fontSize = 13.sp)
                    }
                    Switch(checked = quietOn, onCheckedChange = { quietOn = it })
                }
                // Pick buttons appear only while the switch is on.
                if (quietOn) {
                    HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { pickQuiet = "from" }) {
                            Text(stringResource(R.string.settings_quiet_from, quietFrom))
                        }
                        OutlinedButton(onClick = { pickQuiet = "to" }) {
                            Text(stringResource(R.string.settings_quiet_to, quietTo))
                        }
                    }
                }
            }

            note?.let { Text(it, color = if (noteOk) statusOk else statusError) }

            // A tap with no stored token does nothing. Otherwise it sets saving, clears the old
            // note and field errors, and snapshots the current values into the payload. The rate
            // is rounded, and a per-hour or jitter text that is empty or too large for an Int
            // becomes -1.
            GradientButton(
                text = stringResource(if (saving) R.string.settings_saving else R.string.save),
                enabled = !saving,
                onClick = {
                    val token = secure.get("device_token") ?: return@GradientButton
                    saving = true; note = null; fieldErrors = emptyMap()
                    val payload = JSONObject()
                        .put("rate_per_minute", rate.roundToInt())
                        .put("rate_per_hour", perHour.toIntOrNull() ?: -1)
                        .put("jitter_seconds", jitter.toIntOrNull() ?: -1)
                        .put("quiet_hours_enabled", quietOn)
                        .put("quiet_from", quietFrom)
                        .put("quiet_to", quietTo)
                    scope.launch {
                        // The state holders themselves, not their values, are passed so the
                        // results can be written back after the coroutine resumes.
                        saveSettings(prefs, token, payload, ctx, rateState, perHourState, jitterState,
                            quietOnState, quietFromState, quietToState,
                            noteState, noteOkState, fieldErrorsState, savingState)
                    }
                },
            )
            Text(stringResource(R.string.settings_footer), color = brandMuted, fontSize = 12.sp)
            Spacer(Modifier.size(24.dp))
        }
    }

    // The dialog stays in composition only while pickQuiet is set; closing it clears the picker
    // state, so each opening starts again from the stored time.
    pickQuiet?.let { which ->
        val current = when (which) {
            "from" -> quietFrom
            else -> quietTo
        }
        // A stored time that LocalTime cannot parse opens the picker at 20:00 instead.
        val initial = try { LocalTime.parse(current) } catch (e: Exception) { LocalTime.of(20, 0) }
        // The picker is seeded with the current bound, so confirming without changes writes back
        // the same time, zero-padded.
        val ts = rememberTimePickerState(initial.hour, initial.minute, is24Hour = true)
        // Confirm formats the picker as two-digit hour and minute, e.g. 7 and 5 become "07:05",
        // stores it in the chosen bound, and closes; dismiss or cancel closes without changing
        // anything.
        AlertDialog(
            onDismissRequest = { pickQuiet = null },
            confirmButton = {
                TextButton(onClick = {
                    val v = String.format("%02d:%02d", ts.hour, ts.minute)
                    when (which) {
                        "from" -> quietFrom = v
                        else -> quietTo = v
                    }
                    pickQuiet = null
                }, content = SettingsScreenLabels.okLabel)
            },
            dismissButton = { TextButton(onClick = { pickQuiet = null }, content = SettingsScreenLabels.cancelLabel) },
            text = { TimePicker(state = ts) },
        )
    }
}

// Suspend-kompatibilis mentés: a hívó coroutine-scope-ból indítjuk.
private suspend fun sendSettings(
    prefs: Prefs, token: String, payload: JSONObject, ctx: Context,
    setRate: (Float) -> Unit, setPerHour: (String) -> Unit, setJitter: (String) -> Unit,
    setQuietOn: (Boolean) -> Unit, setQuietFrom: (String) -> Unit, setQuietTo: (String) -> Unit,
    setNote: (String?) -> Unit, setNoteOk: (Boolean) -> Unit,
    setFieldErrors: (Map<String, String>) -> Unit, setSaving: (Boolean) -> Unit,
) {
    // Sends the payload, then mirrors the settings that came back into Prefs and the UI, the same
    // sequence applyServer uses.
    try {
        val res = ApiClient(prefs.baseUrl).putDeviceSettings(token, payload)
        // If the response has no settings object, the payload that was sent is applied as is.
        val applied = res.optJSONObject("settings") ?: payload
        applyDeviceSettings(prefs, applied)
        setRate(prefs.ratePerMinute.toFloat()); setPerHour(prefs.ratePerHour.toString())
        setJitter(prefs.jitterSeconds.toString()); setQuietOn(prefs.quietEnabled)
        setQuietFrom(prefs.quietFrom); setQuietTo(prefs.quietTo)
        setNote(ctx.getString(R.string.settings_saved)); setNoteOk(true)
    } catch (e: ApiException) {
        // Validation errors from the server mark each named field and list their keys in the note,
        // e.g. "rate_per_hour, jitter_seconds".
        if (e.fields.isNotEmpty()) { setFieldErrors(e.fields); setNote(ctx.getString(R.string.settings_invalid, e.fields.keys.joinToString(", "))) }
        else if (e.http == 401) { setNote(ctx.getString(R.string.err_server, e.code)) }
        else { setNote(ctx.getString(R.string.err_server, e.code)) }
        // Every ApiException branch ends as a red note.
        setNoteOk(false)
    } catch (e: Exception) {
        // Failures without an HTTP status, such as network errors, show the network note.
        setNote(ctx.getString(R.string.err_network)); setNoteOk(false)
    }
    // Reached after success or either caught failure, so the save button is enabled again.
    setSaving(false)
}
