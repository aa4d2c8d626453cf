/*
 * Runs the whole App composable in a real activity so that the shell's flows can be checked end to
 * end. The flows are signing in, pairing with or without a one-time code, the gateway switch,
 * unpairing, the update check, logging out and a session the server has dropped. Each test
 * prepares account and phone state through TestHost, sets the content and acts on labelled inputs
 * and buttons. It then checks what SecureStore and Prefs hold, which services Robolectric saw
 * start or stop, and what the server answers. resume() replays leaving and returning, which the
 * server-check and update tests need.
 */
package hu.elreno.app.shell

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import hu.elreno.app.App
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.contacts.ContactsApi
import hu.elreno.app.gateway.GatewayService
import hu.elreno.app.net.ApiClient
import hu.elreno.app.net.ApiException
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app shell's jobs against the stand-in, driven through App() as a user does: login, pairing,
 * the gateway switch, unpairing, the update check, logout and a lost session.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTest : ScreenTest() {
    /**
     * An activity rule is needed here because resume() drives the activity's lifecycle through its
     * scenario.
     */
    @get:Rule override val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx get() = TestHost.context
    private val server get() = TestHost.server
    /**
     * Each access builds a new SecureStore, so every assertion reads what is stored at that
     * moment.
     */
    private val secure get() = SecureStore(ctx)
    /**
     * Like secure, each access builds a new Prefs, so values the app wrote meanwhile are seen.
     */
    private val prefs get() = Prefs(ctx)

    /** The user leaves the app, for a system setting say, and comes back. */
    private fun resume() {
        // Stepping down to STARTED pauses the activity and stepping back to RESUMED resumes it, so
        // whatever the app runs on resume runs again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    private fun login(password: String) {
        TestHost.phone()
        rule.setContent { App() }
        // The server field is cleared first, because it may already hold a value, and then typed
        // with StandIn's address.
        input(s(R.string.server_url)).performTextClearance()
        input(s(R.string.server_url)).performTextInput(server.baseUrl)
        input(s(R.string.email)).performTextInput(server.email)
        input(s(R.string.password)).performTextInput(password)
        button(s(R.string.login_button)).performClick()
    }

    @Test
    fun loginStoresTheTokenAndOpensPairing() {
        login(server.password)
        await(s(R.string.pair_title))
        assertNotNull(secure.get("user_token"))
        assertEquals(server.baseUrl, prefs.baseUrl)
        // The same SIM label is what pairing later stores as boundSimLabel.
        await("SIM 1 · Teszt")
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStays() {
        login("rossz-jelszo")
        await(s(R.string.err_credentials_detail))
        // A wrong password gets 401 invalid_credentials, so no user token may be stored.
        assertNull(secure.get("user_token"))
    }

    @Test
    fun pairingWithTheAccountBindsTheSim() {
        // Signed in but not paired, the app opens on pairing. Pairing with no code is authorised
        // by the user token.
        TestHost.signIn()
        TestHost.phone()
        rule.setContent { App() }
        button(s(R.string.pair_button)).performClick()
        await(s(R.string.status_title))
        assertNotNull(secure.get("device_token"))
        // The SIM chosen during pairing is remembered as subscription 1 with its label.
        assertEquals(1, prefs.boundSubscriptionId)
        assertEquals("SIM 1 · Teszt", prefs.boundSimLabel)
    }

    @Test
    fun pairingByCodeRejectsAWrongCodeThenPairs() {
        TestHost.signIn()
        TestHost.phone()
        rule.setContent { App() }
        // StandIn issues codes only from 100000 to 999999, so 000000 can never be valid and gets
        // 422 invalid_code.
        input(s(R.string.pair_code_optional)).performTextInput("000000")
        button(s(R.string.pair_button)).performClick()
        await(s(R.string.err_code))
        assertNull(secure.get("device_token"))
        input(s(R.string.pair_code_optional)).performTextClearance()
        // Each code works once; StandIn removes it from the valid set when it is used.
        input(s(R.string.pair_code_optional)).performTextInput(server.pairingCode())
        button(s(R.string.pair_button)).performClick()
        await(s(R.string.status_title))
        assertNotNull(secure.get("device_token"))
    }

    @Test
    fun aServerCheckCancelledByANewerOneLeavesTheResult() {
        TestHost.signInAndPair()
        rule.setContent { App() }
        // Waits until the first server check has shown its result, before the server address is
        // changed.
        await(s(R.string.chk_last_contact, ""), substring = true)
        // Checks sent to a socket that answers only when told.
        ServerSocket(0, 2, InetAddress.getLoopbackAddress()).use { slow ->
            prefs.baseUrl = "http://127.0.0.1:${slow.localPort}/"
            // With the address pointing at this socket, the check started on resume connects and
            // then waits, because nothing answers until the test writes.
            resume()
            // accept() takes the first check's connection. The single() lookup after it requires
            // exactly one thread with ApiClient on its stack, the worker running that request.
            slow.accept().use { first ->
                val worker = Thread.getAllStackTraces().keys.single { t -> t.stackTrace.any { it.className.startsWith(ApiClient::class.java.name) } }
                // The second resume starts a newer check, which cancels the first. Its connection
                // waits unanswered in the socket's backlog of 2 until the socket closes.
                resume()
                // The 500 reply reaches only the cancelled check; the assertion below requires
                // that this error leaves no trace on the screen.
                first.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".toByteArray())
                // The cancelled check has ended once its IO worker is back in the pool.
                rule.waitUntil(10_000) { worker.stackTrace.any { it.className.endsWith("CoroutineScheduler\$Worker") && it.methodName == "park" } }
                // Advancing a frame and waiting for idle lets any late state change recompose
                // before the check.
                rule.mainClock.advanceTimeByFrame()
                rule.waitForIdle()
                // The server-fix hint must be absent, so the cancelled check's error was not
                // applied.
                assertTrue(rule.onAllNodes(hasText(s(R.string.chk_server_fix))).fetchSemanticsNodes().isEmpty())
            }
        }
    }

    @Test
    fun gatewaySwitchStartsAndStopsTheService() {
        TestHost.signInAndPair()
        rule.setContent { App() }
        button(s(R.string.gw_start)).performClick()
        assertTrue(prefs.gatewayEnabled)
        val app = shadowOf(ctx as Application)
        // nextStartedService removes and returns the next intent Robolectric recorded for
        // startService, so a later call would see the one after it.
        assertEquals(GatewayService::class.java.name, app.nextStartedService.component!!.className)
        button(s(R.string.gw_stop)).performClick()
        assertFalse(prefs.gatewayEnabled)
        assertEquals(GatewayService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun unpairDropsTheDeviceAndReturnsToPairing() {
        TestHost.signInAndPair()
        // The gateway is switched on beforehand so that unpairing must turn it off and stop the
        // service.
        prefs.gatewayEnabled = true
        rule.setContent { App() }
        tap(s(R.string.unpair_local))
        await(s(R.string.pair_title))
        assertNull(secure.get("device_token"))
        // -1 means no subscription is bound any more.
        assertEquals(-1, prefs.boundSubscriptionId)
        assertFalse(prefs.gatewayEnabled)
        // A recorded stop intent proves the gateway service was stopped during unpairing.
        assertNotNull(shadowOf(ctx as Application).nextStoppedService)
    }

    @Test
    fun updateCheckShowsTheNewerBuild() {
        TestHost.signInAndPair()
        // createTempFile puts random digits between "elreno" and the suffix, so the name ends in
        // -12-0.3.6.apk. StandIn reads version code 12 and name 0.3.6 from that ending. The
        // content only has to exist, so that it can be served and hashed.
        val apk = File.createTempFile("elreno", "-12-0.3.6.apk").apply { writeText("apk") }
        server.updateFile = apk
        try {
            rule.setContent { App() }
            tap(s(R.string.update_check))
            await(ctx.getString(R.string.update_available, "0.3.6"))
            button(s(R.string.update_allow_install)).assertExists()
            // The grant given in the system setting is seen on return.
            shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
            resume()
            button(s(R.string.update_button)).assertExists()
        } finally {
            // Clearing the file makes later app-version calls to this server answer that nothing
            // is available.
            server.updateFile = null
            apk.delete()
        }
    }

    @Test
    fun updateCheckWithNothingNewerSaysSo() {
        TestHost.signInAndPair()
        rule.setContent { App() }
        tap(s(R.string.update_check))
        // With no update file, StandIn answers available false.
        await(s(R.string.update_none))
    }

    @Test
    fun logoutDropsTheTokenOnBothSides() {
        TestHost.signIn()
        // The token is read before logout so that the test can still call the server with it
        // afterwards.
        val token = secure.get("user_token")!!
        TestHost.phone()
        rule.setContent { App() }
        button(s(R.string.logout)).performClick()
        await(s(R.string.login_title))
        assertNull(secure.get("user_token"))
        val api = ContactsApi(ApiClient(prefs.baseUrl)) { token }
        // Polls for up to 10 seconds because the server-side logout can land after the login
        // screen appears. A successful lists() call returns false and tries again; only a 401 ends
        // the wait.
        rule.waitUntil(10_000) {
            try { runBlocking { api.lists() }; false } catch (e: ApiException) { e.http == 401 }
        }
    }

    @Test
    fun lostSessionInTheContactsTabLeadsToLogin() {
        TestHost.signInAndPair()
        // Only the server forgets the user token; the local copy stays, so App starts as if still
        // signed in.
        runBlocking { ApiClient(prefs.baseUrl).logout(secure.get("user_token")!!) }
        rule.setContent { App() }
        // Opening contacts makes the first call with the dropped token, and its 401 must lead back
        // to login.
        button(s(R.string.tab_contacts)).performClick()
        await(s(R.string.login_title))
        assertNull(secure.get("user_token"))
        // Only the user session is dropped; the device pairing survives.
        assertNotNull(secure.get("device_token"))
    }
}
