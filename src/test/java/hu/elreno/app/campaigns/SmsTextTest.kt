package hu.elreno.app.campaigns

import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules of the local SMS length count the edit screen shows (encoding, units, parts). */
class SmsTextTest {

    @Test
    fun gsm7TextFitsOnePartUpTo160UnitsThenUses153PerPart() {
        assertEquals(SmsText.Info(true, 160, 1), SmsText.analyze("a".repeat(160)))
        assertEquals(SmsText.Info(true, 161, 2), SmsText.analyze("a".repeat(161)))
        assertEquals(SmsText.Info(true, 307, 3), SmsText.analyze("a".repeat(307)))
    }

    @Test
    fun extensionCharactersTakeTwoUnits() {
        // "€" and "[" are in the GSM-7 extension table: 158 + 2 + 2 = 162 units, two parts.
        assertEquals(SmsText.Info(true, 162, 2), SmsText.analyze("a".repeat(158) + "€["))
    }

    @Test
    fun oneCharacterOutsideGsm7SwitchesTheWholeTextToUcs2() {
        // "ő" (Hungarian double acute) is not in GSM-7: 70 chars fit one part, 71 need two.
        assertEquals(SmsText.Info(false, 70, 1), SmsText.analyze("ő" + "a".repeat(69)))
        assertEquals(SmsText.Info(false, 71, 2), SmsText.analyze("ő" + "a".repeat(70)))
        assertEquals(SmsText.Info(false, 135, 3), SmsText.analyze("Kőrösi " + "a".repeat(128)))
    }
}
