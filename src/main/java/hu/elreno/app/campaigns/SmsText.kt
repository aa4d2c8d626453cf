/*
 * Estimates locally how an SMS text is encoded and how many parts it needs. analyze walks the text
 * by code point and counts GSM-7 units. The first character outside both sets switches to UCS-2
 * counting.
 */
package hu.elreno.app.campaigns

/**
 * Lokális SMS-hossz számítás (GSM-7/UCS-2 kódolás és üzenetrészek száma).
 */
object SmsText {

    data class Info(val gsm7: Boolean, val units: Int, val parts: Int)

    // GSM-7 alapkészlet / kiterjesztett karakterek (utóbbiak 2 egységet foglalnak).
    private const val GSM7_BASIC =
        "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
            "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"
    private const val GSM7_EXT = "^{}\\[~]|€\u000C"

    fun analyze(text: String): Info {
        var gsm7 = true
        var units = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // A single character is tested as a substring of the constant sets.
            val c = String(Character.toChars(cp))
            when {
                c in GSM7_BASIC -> units += 1
                c in GSM7_EXT -> units += 2
                else -> { gsm7 = false; break }
            }
            i += Character.charCount(cp)
        }
        return if (gsm7) {
            // 160 units fit one part, and each further part holds 153. For example, 161 gives
            // (161+152)/153 = 2.
            Info(true, units, if (units <= 160) 1 else (units + 152) / 153)
        } else {
            // UCS-2 counts UTF-16 chars, so a surrogate pair costs 2. For example, 71 gives
            // (71+66)/67 = 2.
            Info(false, text.length, if (text.length <= 70) 1 else (text.length + 66) / 67)
        }
    }
}
