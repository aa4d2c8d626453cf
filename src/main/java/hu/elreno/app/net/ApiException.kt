package hu.elreno.app.net

import org.json.JSONObject

/** A failed API call. [body] is the parsed JSON when there was one. */
class ApiException(
    val http: Int,
    val code: String,
    message: String,
    val body: JSONObject? = null,
    val retryAfterSeconds: Int? = null,
) : Exception(message) {
    /** Per-field errors from `error.fields`, as a flat map. */
    val fields: Map<String, String>
        get() {
            // The map is empty when there is no body or no error.fields. optString turns
            // non-string values into text, and the order follows keys().
            val f = body?.optJSONObject("error")?.optJSONObject("fields") ?: return emptyMap()
            val out = LinkedHashMap<String, String>()
            for (key in f.keys()) out[key] = f.optString(key)
            return out
        }
}
