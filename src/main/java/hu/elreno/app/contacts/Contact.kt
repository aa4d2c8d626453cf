package hu.elreno.app.contacts

import org.json.JSONObject

/** Egy kontakt; `data` az egyéni mezők értékei kulcs szerint. */
data class Contact(
    val id: Long,
    val listId: Long,
    val name: String,
    val phone: String,
    val data: Map<String, String>,
    val suppressed: Boolean,
    val version: Long,
) {
    companion object {
        /** A JSON null name or phone, or a null data value, reads as "". */
        fun from(o: JSONObject): Contact {
            val d = o.optJSONObject("data")
            return Contact(
                id = o.optLong("id"),
                listId = o.optLong("list_id"),
                name = if (o.isNull("name")) "" else o.optString("name"),
                phone = if (o.isNull("phone")) "" else o.optString("phone"),
                data = d?.keys()?.asSequence()?.associateWith { if (d.isNull(it)) "" else d.optString(it) }.orEmpty(),
                suppressed = o.optBoolean("suppressed"),
                version = o.optLong("version"),
            )
        }
    }
}
