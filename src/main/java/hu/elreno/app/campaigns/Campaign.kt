/*
 * Turns campaign JSON from the server into Campaign values and exposes the campaign and billing
 * endpoints as suspend extensions on ContactsApi. Each endpoint function sends its request through
 * raw and parses the JSON object that comes back. Two template helpers share one placeholder
 * pattern: one lists the variable names in a template, and the other fills them in from a contact
 * on the client.
 */
package hu.elreno.app.campaigns

import hu.elreno.app.contacts.Contact
import hu.elreno.app.contacts.ContactsApi
import hu.elreno.app.contacts.Field
import org.json.JSONArray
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
        /**
         * Parsing is lenient: missing scalar keys fall back to org.json defaults (0 or an empty
         * string), while nullable fields become null when the key is absent or JSON null.
         */
        fun from(o: JSONObject): Campaign {
            val list = o.optJSONObject("list")
            val segment = o.optJSONObject("segment")
            // Each counts key maps to its optInt value, so a non-numeric count becomes 0, and a
            // missing counts object yields an empty map.
            val countsObj = o.optJSONObject("counts")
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
            // isNull is true both for a missing key and for an explicit JSON null.
            if (json.isNull(key)) return null
            val v = json.optString(key)
            return if (v.isEmpty()) null else v
        }
    }
}

/**
 * Captures the name between double braces without the surrounding spaces, so "{{ Name }}" yields
 * "Name". The lazy group and the trailing \s* keep those spaces out. A name cannot contain "}".
 */
private val VAR_RE = Regex("""\{\{\s*([^}]+?)\s*\}\}""")

/* ---------------- API calls ---------------- */

suspend fun ContactsApi.campaigns(): List<Campaign> {
    // A reply without a data array gives an empty list instead of failing.
    val arr = raw("GET", "campaigns").optJSONArray("data") ?: JSONArray()
    return (0 until arr.length()).map { Campaign.from(arr.getJSONObject(it)) }
}

suspend fun ContactsApi.campaign(id: Long): Campaign = Campaign.from(raw("GET", "campaigns/$id"))

/** Create (POST, id == null) or update (PATCH) a campaign. */
suspend fun ContactsApi.saveCampaign(
    id: Long?, name: String, listId: Long, segmentId: Long?, template: String, sendAtIso: String?,
): Campaign {
    // segment_id and send_at are always in the body, set to JSON null when absent rather than
    // omitted.
    val body = JSONObject().put("name", name).put("list_id", listId).put("template", template)
        .put("segment_id", segmentId ?: JSONObject.NULL)
        .put("send_at", sendAtIso ?: JSONObject.NULL)
    return if (id == null) Campaign.from(raw("POST", "campaigns", body))
    else Campaign.from(raw("PATCH", "campaigns/$id", body))
}

suspend fun ContactsApi.deleteCampaign(id: Long) { raw("DELETE", "campaigns/$id") }

suspend fun ContactsApi.previewCampaign(id: Long, samples: Int = 20): CampaignPlan =
    CampaignPlan.from(raw("POST", "campaigns/$id/preview", JSONObject().put("samples", samples)))

suspend fun ContactsApi.testCampaign(id: Long, to: String, contactId: Long?): JSONObject =
    raw("POST", "campaigns/$id/test", JSONObject().put("to", to).apply {
        // contact_id is left out of the body entirely when no contact is given.
        if (contactId != null) put("contact_id", contactId)
    })

suspend fun ContactsApi.startCampaign(id: Long, skipIncomplete: Boolean): Campaign =
    Campaign.from(raw("POST", "campaigns/$id/start", JSONObject().put("skip_incomplete", skipIncomplete)))

suspend fun ContactsApi.cancelCampaign(id: Long): Pair<Campaign, Int> {
    // One reply supplies both the campaign and the cancelled message count, which is 0 if the key
    // is missing.
    val j = raw("POST", "campaigns/$id/cancel")
    return Campaign.from(j) to j.optInt("cancelled_messages")
}

suspend fun ContactsApi.billing(): Billing = Billing.from(raw("GET", "billing"))

/* ------------------------------ Template helpers -------------------------- */

fun templateVariables(template: String): List<String> =
    VAR_RE.findAll(template).map { it.groupValues[1] }.distinct().toList()

/**
 * Client-side render of a template for a contact: name/phone aliases, then a
 * field's label or key (case-insensitive). Unresolved variables stay literal.
 */
fun renderTemplate(template: String, c: Contact?, fields: List<Field>): String {
    // Without a contact, the template comes back unchanged.
    if (c == null) return template
    // Maps both the lowercased label and the lowercased key to the real key, and the later field
    // wins on a collision. For example, label "City" with key "city_code" gives "city" and
    // "city_code", both pointing to "city_code".
    val byLabel = fields.flatMap { f ->
        listOf(f.label.lowercase() to f.key, f.key.lowercase() to f.key)
    }.toMap()
    // Built-in aliases are checked first, so a field labelled "name" is never reached. A matched
    // field with no value renders as empty, and an unknown name keeps its original "{{ ... }}"
    // text.
    return VAR_RE.replace(template) { m ->
        when (val name = m.groupValues[1].trim().lowercase()) {
            "nev", "név", "name" -> c.name
            "phone", "telefonszam", "telefonszám" -> c.phone
            else -> byLabel[name]?.let { c.data[it].orEmpty() } ?: m.value
        }
    }
}
