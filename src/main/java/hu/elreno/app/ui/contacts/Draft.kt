package hu.elreno.app.ui.contacts

import hu.elreno.app.contacts.Cmp
import hu.elreno.app.contacts.Rule

private data class Draft(val field: String?, val cmp: Cmp?, val values: List<String>) {
    // Yields a rule only when field, comparator and enough non-blank values are present.
    fun complete(): Rule? {
        val c = cmp ?: return null
        val f = field ?: return null
        // Values past the comparator's arity are dropped, so extra inputs never reach the rule.
        val vs = values.take(c.arity)
        if (vs.size < c.arity || vs.any { it.isBlank() }) return null
        return Rule(f, c, vs.map { it.trim() })
    }
}
