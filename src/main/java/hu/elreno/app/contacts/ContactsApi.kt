/*
 * Wraps the server's contacts endpoints in suspend functions that build JSON request bodies, send
 * them through ApiClient under the app/v1/ prefix with the current user token, and parse the JSON
 * replies into ContactList, Field, Contact, ContactPage and Segment objects. Each request,
 * including uploads, first checks for a token, so a missing token throws ApiException 401 before
 * anything is sent. Replies that hold several items are read from a "data" array, and the others
 * are parsed directly. Contact updates send a version for optimistic locking, and conflictCopy
 * recovers the server's copy from a 409 error.
 */
package hu.elreno.app.contacts

import hu.elreno.app.net.ApiClient
import hu.elreno.app.net.ApiException
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream

/** Contacts API over the `app/v1/` endpoints. */
class ContactsApi(private val client: ApiClient, private val token: () -> String?) {

    /**
     * The token lambda is called again on every request, so a changed token is picked up. If it
     * returns null, an ApiException (401, "unauthorized") is thrown and client.call is never
     * reached.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        client.call(method, "app/v1/$path", token() ?: throw ApiException(401, "unauthorized", "No user token"), body)

    /** Generic call hook for callers that need an arbitrary endpoint under the API base. */
    suspend fun raw(method: String, path: String, body: JSONObject? = null): JSONObject =
        call(method, path, body)

    /** Streaming multipart upload — see [ApiClient.upload]. */
    suspend fun uploadFile(path: String, fields: Map<String, String>, fileName: String, mime: String, size: Long, open: () -> InputStream): JSONObject =
        client.upload("app/v1/$path", token() ?: throw ApiException(401, "unauthorized", "No user token"), fields, fileName, mime, size, open)

    /**
     * A reply without a "data" key gives an empty list. getJSONObject throws JSONException if an
     * element is not an object.
     */
    private fun JSONObject.dataArray(): List<JSONObject> {
        val a = optJSONArray("data") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    // ---- Lists ----
    suspend fun lists(): List<ContactList> = call("GET", "lists").dataArray().map { ContactList.from(it) }
    suspend fun createList(name: String): ContactList = ContactList.from(call("POST", "lists", JSONObject().put("name", name)))
    suspend fun renameList(id: Long, name: String): ContactList = ContactList.from(call("PATCH", "lists/$id", JSONObject().put("name", name)))
    /**
     * The reply body of a delete is discarded. Only a thrown exception reports a failure.
     */
    suspend fun deleteList(id: Long) { call("DELETE", "lists/$id") }
    suspend fun snapshot(listId: Long, name: String, filter: Filter): ContactList =
        ContactList.from(call("POST", "lists/$listId/snapshot", JSONObject().put("name", name).put("filter", filter.toJson())))

    // ---- Fields ----
    suspend fun fields(listId: Long): List<Field> = call("GET", "lists/$listId/fields").dataArray().map { Field.from(it) }
    /**
     * The type is sent as its api value, not as the enum name.
     */
    suspend fun addField(listId: Long, label: String, type: FieldType): Field =
        Field.from(call("POST", "lists/$listId/fields", JSONObject().put("label", label).put("type", type.api)))
    suspend fun renameField(id: Long, label: String) { call("PATCH", "fields/$id", JSONObject().put("label", label)) }
    suspend fun deleteField(id: Long) { call("DELETE", "fields/$id") }

    // ---- Contacts ----
    /**
     * Contacts page, filtered server-side by the `q` substring and/or `segment_id`;
     * `cursor` paginates.
     */
    suspend fun contacts(listId: Long, q: String?, segmentId: Long?, cursor: Long?, limit: Int = PAGE): ContactPage =
        ContactPage.from(call("GET", ApiClient.query("lists/$listId/contacts",
            "q" to q, "segment_id" to segmentId, "cursor" to cursor, "limit" to limit)))

    /** Server-side multi-rule page (the `query` endpoint) — sends the whole [Filter] along. */
    suspend fun queryContacts(listId: Long, filter: Filter?, q: String?, cursor: Long?, limit: Int = PAGE): ContactPage {
        // limit is always sent, while the other keys are added only when they carry something. A
        // null or rule-less filter, a null or blank q, and a null cursor are left out. For
        // example, queryContacts(7, null, " ", null) posts {"limit":50} to lists/7/contacts/query.
        val body = JSONObject().put("limit", limit)
        if (filter != null && filter.rules.isNotEmpty()) body.put("filter", filter.toJson())
        if (!q.isNullOrBlank()) body.put("q", q)
        if (cursor != null) body.put("cursor", cursor)
        return ContactPage.from(call("POST", "lists/$listId/contacts/query", body))
    }

    suspend fun createContact(listId: Long, phone: String?, name: String?, data: Map<String, String>): Contact =
        Contact.from(call("POST", "lists/$listId/contacts", contactBody(phone, name, data)))

    /**
     * Optimistic-lock update: always sends [Contact.version] as `base_version`; a response of
     * HTTP 409 `conflict` means the row changed elsewhere — [conflictCopy] recovers the server's
     * current copy.
     */
    suspend fun updateContact(c: Contact, phone: String?, name: String?, data: Map<String, String>): Contact {
        // Only the given fields are sent: a null phone or name is skipped, and so is an empty data
        // map. A body holding just base_version is therefore possible, and an empty map leaves the
        // stored data untouched in the request.
        val body = JSONObject().put("base_version", c.version)
        phone?.let { body.put("phone", it) }
        name?.let { body.put("name", it) }
        if (data.isNotEmpty()) body.put("data", JSONObject().apply { data.forEach { (k, v) -> put(k, v) } })
        return Contact.from(call("PATCH", "contacts/${c.id}", body))
    }

    suspend fun deleteContact(id: Long) { call("DELETE", "contacts/$id") }

    companion object {
        /**
         * This is the default page size for both contacts and queryContacts.
         */
        const val PAGE = 50

        /** The server's current copy from a 409 conflict body, or null if this wasn't a conflict. */
        fun conflictCopy(e: ApiException): Contact? =
            if (e.http == 409 && e.code == "conflict") e.body?.optJSONObject("contact")?.let { Contact.from(it) } else null
    }

    /**
     * With org.json, putting a null value removes the key, so a null phone or name is left out.
     * data is always present, as an empty object when the map is empty.
     */
    private fun contactBody(phone: String?, name: String?, data: Map<String, String>): JSONObject =
        JSONObject().put("phone", phone).put("name", name)
            .put("data", JSONObject().apply { data.forEach { (k, v) -> put(k, v) } })

    // ---- Segments ----
    suspend fun segments(listId: Long): List<Segment> =
        call("GET", "lists/$listId/segments").dataArray().map { Segment.from(it, listId) }

    /**
     * The reply does not supply the list id here, so listId is passed to Segment.from.
     * updateSegment reuses s.listId because its path names only the segment.
     */
    suspend fun createSegment(listId: Long, name: String, filter: Filter): Segment =
        Segment.from(call("POST", "lists/$listId/segments", JSONObject().put("name", name).put("filter", filter.toJson())), listId)

    suspend fun updateSegment(s: Segment, name: String, filter: Filter): Segment =
        Segment.from(call("PATCH", "segments/${s.id}", JSONObject().put("name", name).put("filter", filter.toJson())), s.listId)

    suspend fun deleteSegment(id: Long) { call("DELETE", "segments/$id") }

    /**
     * The phones are sent as one JSON array, and the raw reply is returned unparsed. The path has
     * no list id, so the call is not tied to any list.
     */
    suspend fun addSuppressions(phones: List<String>): JSONObject =
        call("POST", "suppressions", JSONObject().put("phones", JSONArray(phones)))

}
