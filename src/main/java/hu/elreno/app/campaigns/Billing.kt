/*
 * Parses a billing JSON object into an immutable Billing value with status, send-block details,
 * remaining credits and a processor flag.
 */
package hu.elreno.app.campaigns

import org.json.JSONObject

data class Billing(
    val status: String,
    val sendBlockedReason: String?,
    val sendBlockedSince: String?,
    val monthlyRemaining: Double?,
    val topupRemaining: Double?,
    val processor: Boolean,
) {
    companion object {
        fun from(o: JSONObject): Billing {
            // Reason and since are null only when the whole send_blocked object is absent.
            val sb = o.optJSONObject("send_blocked")
            val c = o.optJSONObject("credits")
            // Each credit amount is null when credits is absent or its key is missing or JSON
            // null; otherwise optDouble reads it.
            return Billing(
                status = o.optString("status"),
                sendBlockedReason = sb?.optString("reason"),
                sendBlockedSince = sb?.optString("since"),
                monthlyRemaining = c?.takeUnless { it.isNull("monthly_remaining") }
                    ?.optDouble("monthly_remaining"),
                topupRemaining = c?.takeUnless { it.isNull("topup_remaining") }
                    ?.optDouble("topup_remaining"),
                processor = o.optBoolean("processor"),
            )
        }
    }
}
