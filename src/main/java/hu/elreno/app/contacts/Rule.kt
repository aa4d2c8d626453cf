package hu.elreno.app.contacts

/** Egy feltétel: mező, összehasonlítás, értékek. */
data class Rule(val field: String, val cmp: Cmp, val values: List<String>) : FilterNode
