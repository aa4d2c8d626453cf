package hu.elreno.app.contacts

/** Mezőtípus; [api] a szerver neve. */
enum class FieldType(val api: String) {
    TEXT("text"), NUMBER("number"), DATE("date"), BOOL("bool"), PHONE("phone");

    companion object {
        /** An unknown name reads as TEXT. */
        fun of(s: String): FieldType = entries.firstOrNull { it.api == s } ?: TEXT
    }
}
