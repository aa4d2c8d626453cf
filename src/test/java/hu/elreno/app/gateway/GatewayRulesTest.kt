/*
 * Pins three rules. Phone.normalize turns Hungarian number forms into E.164 or null. Phone.isStop
 * decides whether a whole message is an opt-out word. QuietHours.active reads the quiet window
 * from Prefs and tests an instant against it. The quiet-hours test reuses one Prefs and changes
 * the window between checks, so each assertion depends on the settings left by the lines above it.
 */
package hu.elreno.app.gateway

import androidx.test.core.app.ApplicationProvider
import hu.elreno.app.store.Prefs
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The number, STOP-word and quiet-hour rules the gateway filters and holds messages by. */
@RunWith(RobolectricTestRunner::class)
class GatewayRulesTest {

    @Test
    fun normalizeGivesE164ForHungarianFormsAndRejectsInvalidNumbers() {
        // The national prefix 06, the international 0036 and a bare 36 all become the same +36
        // number, with separators removed.
        assertEquals("+36301234567", Phone.normalize("06-30/123-4567"))
        assertEquals("+36301234567", Phone.normalize("0036 30 123 4567"))
        assertEquals("+36301234567", Phone.normalize("36301234567"))
        assertEquals("+3612345678", Phone.normalize("+36 1 234 5678"))
        // Other countries pass with a leading + or 00; only +36 gets the national check.
        assertEquals("+442079460958", Phone.normalize("+44 20 7946 0958"))
        // A +36 number that fails the national check gives null instead of a number.
        assertNull(Phone.normalize("+36 40 123 4567"))
        // Numbers that are too short, carry no country or national prefix, or contain letters also
        // give null.
        assertNull(Phone.normalize("3630123"))
        assertNull(Phone.normalize("30 123 4567"))
        assertNull(Phone.normalize("06 30 ABC 4567"))
    }

    @Test
    fun isStopMatchesWholeMessageStopWordsIgnoringCaseAccentsAndPunctuation() {
        assertTrue(Phone.isStop("Stop!"))
        assertTrue(Phone.isStop("  leiratkozás "))
        assertTrue(Phone.isStop("Nem kérek."))
        // A stop word followed by more words does not count, because the whole message must be the
        // stop word.
        assertFalse(Phone.isStop("stop please"))
        assertFalse(Phone.isStop("Köszönöm"))
    }

    @Test
    fun quietHoursCrossMidnightInBudapestTimeWithExclusiveEnd() {
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        prefs.quietEnabled = true
        prefs.quietFrom = "22:00"
        prefs.quietTo = "07:00"
        fun at(s: String) = QuietHours.active(prefs, ZonedDateTime.parse(s))
        // With 22:00 to 07:00 the window spans midnight: 23:30 and 06:59 fall inside, and 07:00
        // falls outside because the end is exclusive.
        assertTrue(at("2026-12-16T23:30+01:00[Europe/Budapest]"))
        assertTrue(at("2026-12-16T06:59+01:00[Europe/Budapest]"))
        assertFalse(at("2026-12-16T07:00+01:00[Europe/Budapest]"))
        assertFalse(at("2026-12-16T12:00+01:00[Europe/Budapest]"))
        // 21:30 UTC is 22:30 in Budapest in winter.
        assertTrue(at("2026-12-16T21:30Z"))
        // A window within one day.
        prefs.quietFrom = "09:00"; prefs.quietTo = "17:00"
        assertTrue(at("2026-12-16T12:00+01:00[Europe/Budapest]"))
        assertFalse(at("2026-12-16T18:00+01:00[Europe/Budapest]"))
        // Equal ends, an unreadable time or quiet hours switched off: never quiet.
        prefs.quietTo = "09:00"
        assertFalse(at("2026-12-16T09:00+01:00[Europe/Budapest]"))
        prefs.quietTo = "25:00"
        assertFalse(at("2026-12-16T12:00+01:00[Europe/Budapest]"))
        prefs.quietTo = "17:00"; prefs.quietEnabled = false
        assertFalse(at("2026-12-16T12:00+01:00[Europe/Budapest]"))
    }
}
