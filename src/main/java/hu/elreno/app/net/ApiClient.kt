/*
 * Wraps each gateway endpoint in a suspend function that builds a JSON body and hands it to call,
 * which switches to the IO dispatcher, adds bearer and Accept headers and runs the request through
 * execute. execute reads the whole response, parses it as a JSON object and turns any non-2xx
 * status into an ApiException carrying the error code, message, parsed body and Retry-After
 * seconds. upload takes the same route but streams a file in a multipart form on a client with
 * longer timeouts. Paths are appended to baseUrl with no separator, so baseUrl must supply any
 * trailing slash.
 */
package hu.elreno.app.net

import java.io.InputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/** Thin OkHttp client for the device protocol and `app/v1`. */
class ApiClient(
    private val baseUrl: String,
) {
    /**
     * Connect times out after 15 seconds and reads after 40 seconds, for every JSON call.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    /** Same client with longer timeouts for file uploads. */
    private val uploadHttp: OkHttpClient by lazy {
        // newBuilder keeps this client's connection pool and dispatcher and changes only the
        // timeouts; being lazy, it is built on the first upload.
        http.newBuilder()
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()
    }

    // ---- app/v1 ----

    suspend fun login(email: String, password: String, deviceName: String): JSONObject =
        call("POST", "app/v1/auth/login", null, JSONObject()
            .put("email", email).put("password", password).put("device_name", deviceName))

    /**
     * The response is discarded, but a failing status still throws ApiException.
     */
    suspend fun logout(userToken: String) {
        call("POST", "app/v1/auth/logout", userToken, null)
    }

    // ---- device/v1 ----

    suspend fun pairWithUserToken(userToken: String, info: JSONObject): JSONObject =
        call("POST", "device/v1/pair", userToken, info)

    /** Pairing with a one-time code instead of a bearer token. */
    suspend fun pairWithCode(code: String, info: JSONObject): JSONObject =
        call("POST", "device/v1/pair", null, JSONObject(info.toString()).put("code", code))

    suspend fun heartbeat(deviceToken: String, state: JSONObject): JSONObject =
        call("POST", "device/v1/heartbeat", deviceToken, state)

    /** The gateway's current app-version manifest. */
    suspend fun appVersion(deviceToken: String): JSONObject =
        call("GET", "device/v1/app-version", deviceToken, null)

    /** Read the device's settings. */
    suspend fun deviceSettings(deviceToken: String): JSONObject =
        call("GET", "device/v1/settings", deviceToken, null)

    /** Update the device's settings. */
    suspend fun putDeviceSettings(deviceToken: String, changes: JSONObject): JSONObject =
        call("PUT", "device/v1/settings", deviceToken, changes)

    suspend fun lease(deviceToken: String, max: Int, waitSeconds: Int,
                      excludeCampaigns: Boolean = false): JSONObject {
        // For example, lease(token, 10, 30) sends {"max":10,"wait":30}.
        val body = JSONObject().put("max", max).put("wait", waitSeconds)
        // The flag is sent only when true; otherwise the key is left out entirely.
        if (excludeCampaigns) body.put("exclude_campaigns", true)
        return call("POST", "device/v1/lease", deviceToken, body)
    }

    /**
     * accept and release send the same {"message_ids":[...]} shape and differ only in the path.
     */
    suspend fun accept(deviceToken: String, leaseId: String, ids: List<String>): JSONObject =
        call("POST", "device/v1/lease/$leaseId/accept", deviceToken,
            JSONObject().put("message_ids", JSONArray(ids)))

    suspend fun release(deviceToken: String, leaseId: String, ids: List<String>): JSONObject =
        call("POST", "device/v1/lease/$leaseId/release", deviceToken,
            JSONObject().put("message_ids", JSONArray(ids)))

    suspend fun inbound(deviceToken: String, items: JSONArray): JSONObject =
        call("POST", "device/v1/inbound", deviceToken, JSONObject().put("items", items))

    /** The gateway's inbound allowlist for this device. */
    suspend fun inboundAllowlist(deviceToken: String): JSONObject =
        call("GET", "device/v1/inbound-allowlist", deviceToken, null)

    suspend fun events(deviceToken: String, events: JSONArray): JSONObject =
        call("POST", "device/v1/events", deviceToken, JSONObject().put("events", events))

    // ---- transport ----

    internal suspend fun call(
        method: String,
        path: String,
        token: String?,
        body: JSONObject?,
    ): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("$baseUrl$path")
        if (token != null) builder.header("Authorization", "Bearer $token")
        builder.header("Accept", "application/json")
        // GET goes without a body; any other method without one sends "{}", since OkHttp rejects
        // POST and PUT with a null body.
        val json = body?.toString()?.toRequestBody(JSON)
            ?: if (method == "GET") null else "{}".toRequestBody(JSON)
        builder.method(method, json)
        execute(builder.build())
    }

    /** Multipart upload of [fields] plus one streamed file part named `file`. */
    internal suspend fun upload(
        path: String,
        token: String,
        fields: Map<String, String>,
        fileName: String,
        mime: String,
        size: Long,
        open: () -> InputStream,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The file part is streamed rather than buffered, and contentLength reports the caller's
        // size, so size must match the bytes the stream yields.
        val file = object : RequestBody() {
            // A mime string OkHttp cannot parse yields null, and the part is sent without a
            // Content-Type.
            override fun contentType(): MediaType? = mime.toMediaTypeOrNull()

            override fun contentLength(): Long = size

            // Opens a new stream on every write, so open must be callable more than once if OkHttp
            // rewrites the body.
            override fun writeTo(sink: BufferedSink) {
                open().source().use { sink.writeAll(it) }
            }
        }
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) builder.addFormDataPart(key, value)
        // The file part comes after all the plain fields.
        builder.addFormDataPart("file", fileName, file)
        execute(
            Request.Builder()
                .url("$baseUrl$path")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(builder.build())
                .build(),
            uploadHttp,
        )
    }

    /**
     * The body is read fully into a string; use closes the response even when parsing or the
     * status check throws.
     */
    private fun execute(request: Request, client: OkHttpClient = http): JSONObject =
        client.newCall(request).execute().use { response ->
            val text = response.body.string()
            val parsed = try {
                // A blank body, such as a 204, becomes an empty object.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: Exception) {
                // Non-JSON text fails as bad_response whatever the status, keeping the HTTP code.
                throw ApiException(response.code, "bad_response",
                    "Not JSON (HTTP ${response.code})")
            }
            if (!response.isSuccessful) {
                val err = parsed.optJSONObject("error")
                // optString returns an empty string for a missing key, so the http_ and HTTP
                // fallbacks apply only when there is no error object at all.
                throw ApiException(
                    response.code,
                    err?.optString("code") ?: "http_${response.code}",
                    err?.optString("message") ?: "HTTP ${response.code}",
                    parsed,
                    response.header("Retry-After")?.trim()?.toIntOrNull(),
                )
            }
            parsed
        }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Appends the non-empty [params] to [path] as a URL-encoded query string. */
        fun query(path: String, vararg params: Pair<String, Any?>): String {
            // For example, query("x", "a" to 1, "b" to null, "c" to "") yields "x?a=1". Only
            // values are URL-encoded, with spaces as "+"; keys are used as given.
            val joined = params
                .filter { it.second != null && it.second.toString().isNotEmpty() }
                .joinToString("&") { (key, value) ->
                    key + "=" + URLEncoder.encode(value.toString(), "UTF-8")
                }
            return if (joined.isEmpty()) path else "$path?$joined"
        }
    }
}
