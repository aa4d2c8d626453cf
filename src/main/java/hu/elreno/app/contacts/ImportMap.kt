/*
 * Maps one source column of an import to a target and converts it to and from JSON. Only the
 * fields that the target uses are written, and empty strings read back become null.
 */
package hu.elreno.app.contacts

import org.json.JSONObject

/** Egy oszlop-hozzárendelés. */
data class ImportMap(
    val col: Int,
    val target: String,
    val key: String? = null,                // field
    val label: String? = null,              // new_field
    val type: FieldType? = null,            // new_field
) {
    fun toJson(): JSONObject = JSONObject().put("col", col).put("target", target).apply {
        // The "key" field is written only for the "field" target.
        if (target == "field") put("key", key)
        if (target == "new_field") {
            // If no type is set, TEXT is written.
            put("label", label); put("type", (type ?: FieldType.TEXT).api)
        }
    }
    companion object {
        fun from(o: JSONObject) = ImportMap(
            col = o.optInt("col"),
            target = o.optString("target", "skip"),
            key = o.optString("key").ifEmpty { null },
            label = o.optString("label").ifEmpty { null },
            type = o.optString("type").ifEmpty { null }?.let { FieldType.of(it) },
        )
    }
}
