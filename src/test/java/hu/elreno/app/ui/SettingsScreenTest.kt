/*
 * Exercises SettingsScreen against the paired device's settings on the server. Each test renders
 * the screen and waits for the server's per-hour rate of 300 as proof that loading finished. It
 * then edits fields or the slider, saves, and reads the stored settings back through the device
 * API with server(). The cases are a normal save, a per-minute rate high enough to draw a warning,
 * a rejected field that leaves the server unchanged, and an unreachable server that leaves the
 * local values on screen.
 */
package hu.elreno.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The settings tab against the stand-in: the device's settings are loaded from the server, edited
 * and saved back, with the server's warnings, field errors and an unreachable server shown.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : ScreenTest() {
    @get:Rule override val rule = createComposeRule()
    private val ctx get() = TestHost.context
    /**
     * Each access builds a new Prefs, so assertions read what the screen stored.
     */
    private val prefs get() = Prefs(ctx)

    private fun type(label: String, value: String) {
        input(label).performTextClearance()
        input(label).performTextInput(value)
    }

    /**
     * The save button is scrolled into view first, since it may lie below the visible part of the
     * form.
     */
    private fun save() = rule.onNode(hasText(s(R.string.save)) and hasClickAction()).performScrollTo().performClick()

    /**
     * Reads the stored settings straight from the server with the device token, not through the
     * screen.
     */
    private fun server(): JSONObject = runBlocking {
        ApiClient(prefs.baseUrl).deviceSettings(SecureStore(ctx).get("device_token")!!).getJSONObject("settings")
    }

    @Before
    fun open() {
        // Pairing is needed because the settings calls use the device token.
        TestHost.signInAndPair()
    }

    @Test
    fun loadsTheServerSettingsAndSavesChanges() {
        rule.setContent { SettingsScreen(prefs, SecureStore(ctx)) }
        // The stand-in's defaults differ from the app's: 300 per hour, quiet hours from 21:00.
        await("300")
        // The quiet-hours note shows the server's window of 21:00 to 08:00.
        await(ctx.getString(R.string.settings_quiet_note, "21:00", "08:00"))
        type(s(R.string.settings_per_hour), "400")
        type(s(R.string.settings_jitter), "7")
        // onNode requires exactly one toggleable node; clicking it turns quiet hours off, as the
        // assertion below expects.
        rule.onNode(isToggleable()).performClick()
        save()
        await(s(R.string.settings_saved))
        val saved = server()
        assertEquals(400, saved.getInt("rate_per_hour"))
        assertEquals(7, saved.getInt("jitter_seconds"))
        assertFalse(saved.getBoolean("quiet_hours_enabled"))
        // The saved per-hour rate is also kept locally.
        assertEquals(400, prefs.ratePerHour)
    }

    @Test
    fun aHighRateIsSavedWithTheWarningNote() {
        rule.setContent { SettingsScreen(prefs, SecureStore(ctx)) }
        await("300")
        // Setting the slider's progress to 30 sets 30 per minute. StandIn accepts values up to 60
        // but warns above 20, so the save succeeds with a warning.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        save()
        await(s(R.string.settings_saved_warn))
        assertEquals(30, server().getInt("rate_per_minute"))
    }

    @Test
    fun fieldErrorsAreListedAndNothingIsSaved() {
        rule.setContent { SettingsScreen(prefs, SecureStore(ctx)) }
        await("300")
        // 0 is below StandIn's range of 1 to 3600, so the save is refused with a field error
        // naming rate_per_hour.
        type(s(R.string.settings_per_hour), "0")
        save()
        await(ctx.getString(R.string.settings_invalid, "rate_per_hour"), substring = true)
        // The server value must still be its default of 300.
        assertEquals(300, server().getInt("rate_per_hour"))
    }

    @Test
    fun anUnreachableServerKeepsTheLocalValues() {
        // The test expects nothing to answer on this loopback port, so loading fails.
        prefs.baseUrl = "http://127.0.0.1:9/"
        rule.setContent { SettingsScreen(prefs, SecureStore(ctx)) }
        await(s(R.string.settings_offline))
        // The screen falls back to the rate stored in Prefs.
        await(prefs.ratePerHour.toString())
    }
}
