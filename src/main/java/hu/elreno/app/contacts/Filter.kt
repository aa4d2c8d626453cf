/*
 * Converts a send filter tree to and from a JSON shape holding an "op" of "or" or "and" plus a
 * "rules" array. toJson walks the tree recursively and from reverses it, dropping entries it
 * cannot read. IN values live in the tree as one comma-joined string, so toJson splits that string
 * and from joins it back.
 */
package hu.elreno.app.contacts

import org.json.JSONArray
import org.json.JSONObject

/** A rules node: an AND/OR combination of [Rule]s and nested groups. */
data class Filter(val any: Boolean, val rules: List<FilterNode>) : FilterNode {

    /** True when every child is a plain [Rule]. */
    fun isFlat(): Boolean = rules.all { it is Rule }

    /** Serializes back to the wire shape `{"op","rules":[...]}`. */
    fun toJson(): JSONObject {
        val arr = JSONArray()
        rules.forEach { node ->
            arr.put(
                when (node) {
                    is Filter -> node.toJson()
                    is Rule -> JSONObject().apply {
                        put("field", node.field)
                        put("cmp", node.cmp.api)
                        when {
                            // BETWEEN writes at most the first two values as an array.
                            node.cmp == Cmp.BETWEEN ->
                                put("value", JSONArray(node.values.take(2)))
                            // IN splits its single stored string, so "a, b,,c" becomes
                            // ["a","b","c"] because blanks are dropped.
                            node.cmp == Cmp.IN ->
                                put("value", JSONArray(
                                    node.values.firstOrNull().orEmpty()
                                        .split(',').map { it.trim() }
                                        .filter { it.isNotEmpty() }))
                            // Other single-value comparators write the first value, or "" when
                            // there is none; a comparator that matches no branch gets no "value"
                            // key.
                            node.cmp.arity == 1 -> put("value", node.values.firstOrNull().orEmpty())
                        }
                    }
                },
            )
        }
        return JSONObject().apply {
            put("op", if (any) "or" else "and")
            put("rules", arr)
        }
    }

    /** Total leaf rules in this subtree. */
    fun ruleCount(): Int = rules.sumOf { if (it is Filter) it.ruleCount() else 1 }

    companion object {
        /** Parses the wire shape back into a tree, skipping entries that aren't objects and
         *  rules with unknown comparators. */
        fun from(o: JSONObject): Filter {
            val arr = o.optJSONArray("rules") ?: JSONArray()
            val nodes = ArrayList<FilterNode>()
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                // An object with a "rules" key is read as a nested group, whatever else it holds.
                val node: FilterNode? = if (r.has("rules")) {
                    from(r)                       // nested group
                } else {
                    val cmp = Cmp.of(r.optString("cmp")) ?: continue
                    val raw = r.opt("value")
                    val values = when {
                        // An IN array ["a","b"] becomes the single value "a, b", the form toJson
                        // splits again.
                        raw is JSONArray && cmp == Cmp.IN -> listOf((0 until raw.length())
                            .joinToString(", ") { raw.optString(it) })
                        raw is JSONArray -> (0 until raw.length()).map { raw.optString(it) }
                        // A missing or JSON null value gives an empty list, and a scalar becomes
                        // its string form.
                        raw == null || raw == JSONObject.NULL -> emptyList()
                        else -> listOf(raw.toString())
                    }
                    Rule(r.optString("field"), cmp, values)
                }
                if (node != null) nodes.add(node)
            }
            // Any op other than "or" (case ignored), including a missing one, makes an AND group.
            return Filter(o.optString("op").equals("or", true), nodes)
        }
    }
}
