package hu.elreno.app.contacts

/** One failed import row: its number, the reason, a detail and the raw cell values. */
data class ImportError(val rowNo: Int, val reason: String, val detail: String, val raw: List<String>)
