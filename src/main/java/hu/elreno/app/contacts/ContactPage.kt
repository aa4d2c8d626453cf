package hu.elreno.app.contacts

import org.json.JSONArray
import org.json.JSONObject

/** Egy kontakt-oldal; `nextCursor` null az utolsó oldalon. */
data class ContactPage(
    val data: List<Contact>,
    val total: Int,
    val suppressedTotal: Int?,
    val nextCursor: Long?,
) {
    companion object {
        /** A missing or null suppressed_total or next_cursor gives null. */
        fun from(o: JSONObject): ContactPage {
            val a = o.optJSONArray("data") ?: JSONArray()
            return ContactPage(
                data = (0 until a.length()).map { Contact.from(a.getJSONObject(it)) },
                total = o.optInt("total"),
                suppressedTotal = if (o.isNull("suppressed_total")) null else o.optInt("suppressed_total"),
                nextCursor = if (o.isNull("next_cursor")) null else o.optLong("next_cursor"),
            )
        }
    }
}
