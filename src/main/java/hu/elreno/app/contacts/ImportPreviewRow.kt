package hu.elreno.app.contacts

/**
 * Preview of one import row; phone and name may be missing.
 */
data class ImportPreviewRow(
    val rowNo: Int,
    val phone: String?,
    val name: String?,
    /** Mezőnév → érték. */
    val data: Map<String, String>,
    /** Kihagyott oszlop → eredeti érték. */
    val dropped: Map<String, String>,
    val error: String?,
)
