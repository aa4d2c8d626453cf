/*
 * Wraps the messages endpoints as ContactsApi extensions: each sends a request through raw and
 * parses the JSON reply into OutMessage values, with listing paged by cursor.
 */
package hu.elreno.app.campaigns

import hu.elreno.app.contacts.ContactsApi
import hu.elreno.app.net.ApiClient
import org.json.JSONArray

/** Messages endpoints. */
suspend fun ContactsApi.messages(status: String?, campaign: String?, cursor: String?, limit: Int = 50): MessagePage {
    val path = ApiClient.query("messages", "status" to status, "campaign" to campaign, "cursor" to cursor, "limit" to limit)
    val env = raw("GET", path)
    // A missing data array gives an empty page instead of an error.
    val arr = env.optJSONArray("data") ?: JSONArray()
    val rows = (0 until arr.length()).map { OutMessage.from(arr.getJSONObject(it)) }
    // A JSON null or empty next_cursor both become null, meaning no further page.
    val next = if (env.isNull("next_cursor")) null else env.optString("next_cursor").ifEmpty { null }
    return MessagePage(rows, next)
}

/**
 * These calls parse the whole reply as one message, not a data field.
 */
suspend fun ContactsApi.message(id: String): OutMessage = OutMessage.from(raw("GET", "messages/$id"))
suspend fun ContactsApi.resendMessage(id: String): OutMessage = OutMessage.from(raw("POST", "messages/$id/resend"))
suspend fun ContactsApi.confirmSent(id: String): OutMessage = OutMessage.from(raw("POST", "messages/$id/confirm-sent"))

suspend fun ContactsApi.dismissMessage(id: String): OutMessage = OutMessage.from(raw("POST", "messages/$id/dismiss"))
