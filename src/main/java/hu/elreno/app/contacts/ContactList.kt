/*
 * Reads one contact list from server JSON; a missing id or count reads as 0, a missing name as
 * empty text.
 */
package hu.elreno.app.contacts

import org.json.JSONObject

/** Kontaktlista a kontaktok számával. */
data class ContactList(val id: Long, val name: String, val contactCount: Int) {
    companion object {
        fun from(o: JSONObject) = ContactList(
            id = o.optLong("id"),
            name = o.optString("name"),
            contactCount = o.optInt("contact_count"),
        )
    }
}
