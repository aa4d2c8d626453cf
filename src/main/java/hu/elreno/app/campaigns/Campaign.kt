package hu.elreno.app.campaigns

import org.json.JSONObject

/**
 * One SMS campaign as parsed from its JSON representation.
 */
data class Campaign(
    val id: Long,
    val name: String,
    val status: String,
    val listId: Long?,
    val listName: String?,
    val segmentId: Long?,
    val segmentName: String?,
    val template: String,
    val sendAt: String?,
    val recipients: Int?,
    val creditsCharged: Double?,
    val creditsRefunded: Double? = null,
    val creditsNet: Double? = null,
    val counts: Map<String, Int>,
    val createdAt: String,
    val startedAt: String?,
) {
    companion object {
        fun from(o: JSONObject): Campaign {
            // When list or segment is absent, both its id and its name stay null.
            val list = o.optJSONObject("list")
            val segment = o.optJSONObject("segment")
            val countsObj = o.optJSONObject("counts")
            // Absent fields fall back to org.json defaults: id becomes 0 and the non-null strings
            // become "". A missing counts object gives an empty map, and a count value that is not
            // a number reads as 0.
            return Campaign(
                id = o.optLong("id"),
                name = o.optString("name"),
                status = o.optString("status"),
                listId = list?.optLong("id"),
                listName = list?.optString("name"),
                segmentId = segment?.optLong("id"),
                segmentName = segment?.optString("name"),
                template = o.optString("template"),
                sendAt = optStringOrNull(o, "send_at"),
                recipients = if (o.isNull("recipients")) null else o.optInt("recipients"),
                creditsCharged = if (o.isNull("credits_charged")) null else o.optDouble("credits_charged"),
                creditsRefunded = if (!o.has("credits_refunded") || o.isNull("credits_refunded")) null else o.optDouble("credits_refunded"),
                creditsNet = if (!o.has("credits_net") || o.isNull("credits_net")) null else o.optDouble("credits_net"),
                counts = countsObj?.let { c -> c.keys().asSequence().associateWith { k -> c.optInt(k) } } ?: emptyMap(),
                createdAt = o.optString("created_at"),
                startedAt = optStringOrNull(o, "started_at"),
            )
        }

        /** Returns null when the key is missing/JSON null or its string value is empty. */
        private fun optStringOrNull(json: JSONObject, key: String): String? {
            // isNull is true both for an absent key and for an explicit JSON null, so neither
            // reaches optString.
            if (json.isNull(key)) return null
            val v = json.optString(key)
            // Empty text counts as absent, so callers only see null or non-empty strings.
            return if (v.isEmpty()) null else v
        }
    }
}
