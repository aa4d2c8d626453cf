/*
 * Reads a list's custom field from server JSON; a missing or unknown type becomes TEXT through
 * FieldType.of, and missing numbers become 0.
 */
package hu.elreno.app.contacts

import org.json.JSONObject

/** Egy lista egyéni mezője. */
data class Field(val id: Long, val key: String, val label: String, val type: FieldType, val position: Int) {
    companion object {
        fun from(o: JSONObject) = Field(
            id = o.optLong("id"),
            key = o.optString("key"),
            label = o.optString("label"),
            type = FieldType.of(o.optString("type")),
            position = o.optInt("position"),
        )
    }
}
