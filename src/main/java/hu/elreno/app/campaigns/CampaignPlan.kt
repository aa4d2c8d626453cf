/*
 * Builds a campaign's send plan from the server's JSON reply, using lenient opt reads so that
 * missing fields fall back to defaults instead of failing. The from factory relies on two private
 * helpers, one for string lists and one for name-to-count maps.
 */
package hu.elreno.app.campaigns

import org.json.JSONArray
import org.json.JSONObject

/**
 * Kampány küldési terve, a szerver JSON válaszából felépítve.
 */
data class CampaignPlan(
    val variables: List<String>,
    val unknownVariables: List<String>,
    val total: Int,
    val sendable: Int,
    val skipped: Map<String, Int>,
    val missingByVariable: Map<String, Int>,  // változónként hány címzett hiányzik
    val samples: List<PreviewSample>,
    val maxParts: Int,
    val perMessage: Double,
    val creditsNeeded: Double,
    val creditsAvailable: Double,
    val minutes: Int?,
) {
    companion object {
        /**
         * A missing or non-array key gives an empty list, and element order is kept.
         */
        private fun JSONObject.strs(key: String): List<String> {
            val a = optJSONArray(key) ?: JSONArray()
            return (0 until a.length()).map { a.optString(it) }
        }

        /**
         * A null receiver gives an empty map, the LinkedHashMap keeps the order that keys()
         * yields, and non-numeric values read as 0.
         */
        private fun JSONObject?.ints(): Map<String, Int> {
            if (this == null) return emptyMap()
            val out = LinkedHashMap<String, Int>()
            for (k in keys()) out[k] = optInt(k)
            return out
        }

        /**
         * getJSONObject throws if any samples entry is not an object, so one malformed sample
         * fails the whole parse; minutes is null both when the key is absent and when it is JSON
         * null.
         */
        fun from(o: JSONObject): CampaignPlan {
            val samples = o.optJSONArray("samples") ?: JSONArray()
            // If the credits block is absent, perMessage becomes 2.5 and needed and available
            // become 0.0.
            val credits = o.optJSONObject("credits") ?: JSONObject()
            return CampaignPlan(
                variables = o.strs("variables"),
                unknownVariables = o.strs("unknown_variables"),
                total = o.optInt("total"),
                sendable = o.optInt("sendable"),
                skipped = o.optJSONObject("skipped").ints(),
                missingByVariable = o.optJSONObject("missing_by_variable").ints(),
                samples = (0 until samples.length()).map { i ->
                    val s = samples.getJSONObject(i)
                    PreviewSample(
                        contactId = s.optLong("contact_id"),
                        name = s.optString("name"),
                        to = s.optString("to"),
                        body = s.optString("body"),
                        parts = s.optInt("parts", 1),
                        encoding = s.optString("encoding"),
                    )
                },
                maxParts = o.optJSONObject("parts")?.optInt("max", 1) ?: 1,
                perMessage = credits.optDouble("per_message", 2.5),
                creditsNeeded = credits.optDouble("needed", 0.0),
                creditsAvailable = credits.optDouble("available", 0.0),
                minutes = if (o.isNull("minutes")) null else o.optInt("minutes"),
            )
        }
    }
}
