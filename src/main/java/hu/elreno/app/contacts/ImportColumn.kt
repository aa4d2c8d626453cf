package hu.elreno.app.contacts

/** A source column: its index, letter, header and sample values. */
data class ImportColumn(val col: Int, val letter: String, val header: String, val samples: List<String>)
