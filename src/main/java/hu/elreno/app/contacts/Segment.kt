/*
 * Holds a saved filter together with its id, owning list and name, built from a JSON object.
 */
package hu.elreno.app.contacts

import org.json.JSONObject

/** Mentett szűrő (szegmens). */
data class Segment(val id: Long, val listId: Long, val name: String, val filter: Filter?) {
    companion object {
        /**
         * A missing list_id falls back to the listId argument, a missing filter object yields a
         * null filter, and an absent id becomes 0 through optLong.
         */
        fun from(o: JSONObject, listId: Long) = Segment(
            id = o.optLong("id"),
            listId = if (o.has("list_id")) o.optLong("list_id") else listId,
            name = o.optString("name"),
            filter = o.optJSONObject("filter")?.let { Filter.from(it) },
        )
    }
}
