/*
 * Extension functions on ContactsApi that move an import job through its server states. Upload,
 * get, configure, validate and commit each send one request and parse the reply with
 * ImportJob.from, so callers always get the refreshed job back. Cancel sends a DELETE and ignores
 * the reply. Errors are read in pages, and each call returns the cursor for the next page.
 */
package hu.elreno.app.contacts

import hu.elreno.app.net.ApiClient
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

/** Fájl feltöltése új import-jobot hoz létre. A lista-azonosító elsőbbséget élvez az új lista nevével szemben. */
suspend fun ContactsApi.importUpload(
    fileName: String,
    mime: String,
    size: Long,
    open: () -> InputStream,
    listId: Long?,
    newListName: String?,
): ImportJob {
    // Only one of the two fields is sent. For example, listId=7 with name "A" gives
    // {"list_id":"7"}. A null listId with a blank name gives an empty map.
    val fields = buildMap {
        if (listId != null) put("list_id", listId.toString())
        else if (!newListName.isNullOrBlank()) put("new_list_name", newListName)
    }
    return ImportJob.from(uploadFile("imports", fields, fileName, mime, size, open))
}

suspend fun ContactsApi.importGet(id: Long): ImportJob = ImportJob.from(raw("GET", "imports/$id"))

suspend fun ContactsApi.importConfigure(id: Long, patch: JSONObject): ImportJob =
    ImportJob.from(raw("PATCH", "imports/$id", patch))

suspend fun ContactsApi.importValidate(id: Long): ImportJob =
    ImportJob.from(raw("POST", "imports/$id/validate"))

/** A commit a hozzájárulást (consent) is elküldi. */
suspend fun ContactsApi.importCommit(id: Long): ImportJob =
    ImportJob.from(raw("POST", "imports/$id/commit", JSONObject().put("consent", true)))

suspend fun ContactsApi.importCancel(id: Long) { raw("DELETE", "imports/$id") }

suspend fun ContactsApi.importErrors(id: Long, cursor: Long?): Pair<List<ImportError>, Long?> {
    // Each page holds at most 200 errors. Pass the returned cursor back in to get the following
    // page.
    val path = ApiClient.query("imports/$id/errors", "cursor" to cursor, "limit" to 200)
    val j = raw("GET", path)
    val arr = j.optJSONArray("data") ?: JSONArray()
    val out = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // If a row has no raw array, it gets an empty cell list instead of failing.
        val raw = o.optJSONArray("raw") ?: JSONArray()
        ImportError(o.optInt("row_no"), o.optString("reason"), o.optString("detail"),
            (0 until raw.length()).map { raw.optString(it) })
    }
    // A következő lap kurzora csak pozitív érték esetén érvényes.
    val next = if (j.isNull("next_cursor")) null else j.optLong("next_cursor").takeIf { it > 0 }
    // A null second value means there are no more pages.
    return out to next
}
