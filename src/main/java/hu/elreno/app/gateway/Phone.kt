package hu.elreno.app.gateway

/**
 * Magyar telefonszám-normalizálás.
 * Érvényes magyar mobil: +36(20|30|31|50|70) + 7 számjegy.
 * Vezetékes: +36 1 + 7 szj, vagy +36 (2..9<kivéve mobilt>) + 6 szj.
 */
object Phone {

    /** Normalizál és validál. null, ha nem érvényes magyar szám a mi formátumunk szerint. */
    fun normalize(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty() || s.length > 40) return null
        // csak számjegyek, szóköz, kötőjel, pont, perjel, zárójel, elől +
        if (!Regex("^\\+?[0-9\\s\\-./()]+$").matches(s)) return null

        val digits = s.filter { it.isDigit() }
        val norm = when {
            // With a leading + any country passes here. Only +36 gets the national check below.
            s.startsWith("+") -> "+" + digits
            // E.g. "0036 30 123 4567" -> +36301234567, and "06-30/123-4567" -> +36301234567.
            digits.startsWith("00") -> "+" + digits.substring(2)
            digits.startsWith("06") -> "+36" + digits.substring(2)
            // A bare 36 prefix needs at least 10 digits, e.g. 36301234567 -> +36301234567. Shorter
            // ones are rejected.
            digits.startsWith("36") && digits.length >= 10 -> "+" + digits
            else -> return null
        }
        // E.164: + majd 8..15 számjegy, az első (ország) nem 0
        if (!Regex("^\\+[1-9][0-9]{7,14}$").matches(norm)) return null

        if (norm.startsWith("+36")) {
            val national = norm.substring(3) // 0 nélküli nemzeti rész
            // The national part is 9 digits for 20/30/31/50/70 (e.g. 301234567), otherwise 8
            // digits starting 1 or 2..9 but not with a mobile prefix.
            val ok = Regex("^(?:(?:20|30|31|50|70)[0-9]{7}|1[0-9]{7}|(?!20|30|31|50|70)[2-9][0-9][0-9]{6})$")
                .matches(national)
            if (!ok) return null
        }
        return norm
    }

    /** STOP vagy leiratkozó szó (ékezetek elhagyásával összevetve). */
    fun isStop(body: String): Boolean {
        // Only a whole-message match counts. Punctuation becomes spaces, so "Stop!" matches but
        // "stop please" does not.
        val t = body.trim().uppercase()
            .replace("Á", "A").replace("É", "E").replace("Í", "I")
            .replace("Ó", "O").replace("Ö", "O").replace("Ő", "O")
            .replace("Ú", "U").replace("Ü", "U").replace("Ű", "U")
            .replace(Regex("[^A-Z ]+"), " ").trim().replace(Regex("\\s+"), " ")
        return t in STOP_WORDS
    }

    private val STOP_WORDS = setOf(
        "STOP", "STOPP", "LEIRATKOZ", "LEIRATKOZAS", "LEIRATKOZOM",
        "NEM KEREK", "UNSUBSCRIBE",
    )
}
