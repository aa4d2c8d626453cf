/*
 * Holds one outgoing message parsed from a JSON object. The companion's from reads each field by
 * its snake_case key and flattens the nested "campaign" and "error" objects into plain fields.
 * Optional texts go through str, so a missing, JSON null or empty value all become null. Booleans
 * default to false when absent, and parts defaults to 1.
 */
package hu.elreno.app.campaigns

import org.json.JSONObject

/** Egy kimenő üzenet adatai. */
data class OutMessage(
    val id: String,
    val status: String,
    val to: String,
    val contactName: String?,
    val campaignId: Long?,
    val campaignName: String?,
    val text: String?,
    val textPurged: Boolean,
    val parts: Int,
    val createdAt: String,
    val sentAt: String?,
    val deliveredAt: String?,
    val finalAt: String?,
    val errorCode: String?,
    val canResend: Boolean,
    val resentAs: String?,
    val resendOf: String?,
    /** Lezárható-e kézi státusszal. */
    val canResolve: Boolean = false,
    /** Ki és mikor döntötte el a lezárást (ha lezárt). */
    val resolvedByUser: String? = null,
    val resolvedAt: String? = null,
) {
    companion object {
        // Hiányzó, null vagy üres mező esetén null.
        private fun JSONObject.str(key: String): String? =
            if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

        /**
         * id, status, to and createdAt use optString directly, so a missing key gives an empty
         * string rather than null.
         */
        fun from(o: JSONObject): OutMessage {
            // camp is null when "campaign" is absent or not an object, which makes both campaign
            // fields null. A campaign object without "id" yields campaignId 0.
            val camp = o.optJSONObject("campaign")
            // errorCode is null when "error" is missing or its code is empty.
            val err = o.optJSONObject("error")
            return OutMessage(
                id = o.optString("id"),
                status = o.optString("status"),
                to = o.optString("to"),
                contactName = o.str("contact_name"),
                campaignId = camp?.optLong("id"),
                campaignName = camp?.optString("name"),
                text = o.str("text"),
                textPurged = o.optBoolean("text_purged"),
                parts = o.optInt("parts", 1),
                createdAt = o.optString("created_at"),
                sentAt = o.str("sent_at"),
                deliveredAt = o.str("delivered_at"),
                finalAt = o.str("final_at"),
                errorCode = err?.optString("code")?.takeIf { it.isNotEmpty() },
                canResend = o.optBoolean("can_resend"),
                resentAs = o.str("resent_as"),
                resendOf = o.str("resend_of"),
                canResolve = o.optBoolean("can_resolve"),
                resolvedByUser = o.str("resolved_by_user"),
                resolvedAt = o.str("resolved_at"),
            )
        }
    }
}
