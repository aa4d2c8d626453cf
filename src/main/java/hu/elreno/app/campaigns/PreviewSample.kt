package hu.elreno.app.campaigns

/** Előnézeti minta egy kontaktra. */
data class PreviewSample(
    val contactId: Long,
    val name: String,
    val to: String,
    val body: String,
    val parts: Int,
    val encoding: String,
)
