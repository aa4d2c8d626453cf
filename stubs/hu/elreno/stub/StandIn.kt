// A stand-in for the app's server (the gateway backend that commands phones which send SMS), for the
// tests and the start command. It keeps everything in memory and answers from what the app sent.
package hu.elreno.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * One account ([email], [password]) on a plain JDK HTTP server bound to 127.0.0.1. It serves the
 * `app/v1/` and `device/v1/` endpoints the app calls, with the app's JSON shapes and error shape
 * `{"error":{"code","message","fields"}}`. Credits start at zero, so billing answers unpaid and
 * test sends and campaign starts get 402 `insufficient_credits` until [giveCredits] is called
 * (one credit per SMS part). Test-side knobs: [giveCredits], [pairingCode], [revokeDevices],
 * [updateFile]. Five wrong passwords in a row lock the login for 15 minutes (429
 * `too_many_attempts` with Retry-After).
 *
 * Message decisions (`resend`, `confirm-sent`, `dismiss`) on a message that is not open answer 409
 * `already_resolved`, `not_unknown` or (resend to an unsubscribed number) `suppressed`.
 *
 * Device protocol shapes (the app only sends these, so they are this stand-in's choice):
 * - `POST device/v1/lease` → `{lease_id, messages:[{id, to, body, source, parts}]}`, answered at
 *   once (no long poll, so an idle gateway cycle does not stall a test). `source` is `campaign`
 *   or, for a campaign's test send, `test` (not campaign traffic, so it goes out in quiet hours).
 * - `POST device/v1/lease/{id}/accept` → `{accepted:[ids], revoked:[ids]}` (revoked: cancelled
 *   meanwhile); `…/release` → `{released:[ids]}`.
 * - `GET device/v1/inbound-allowlist` → `{mode:"known", salt, hashes:[sha256 hex of salt + E.164]}`.
 * - `POST device/v1/heartbeat` → `{ok, settings{…}, settings_version, server_time}`.
 * - A revoked device ([revokeDevices]) gets 401 `device_revoked` on every device call.
 *
 * App updates come from [updateFile]: version code and name from a side file `<file>.json`
 * (`{version_code, version_name, min_supported_code}`) when present, else from the file name
 * `<anything>-<code>-<name>.apk` (or `<anything>-<code>.apk`). The file is served unauthenticated at
 * `files/<file name>` and its SHA-256 is computed on each `app-version` call.
 *
 * Files for import: CSV (`;`, `,` or tab separated, UTF-8 or Windows-1250), and each sheet of
 * an .xlsx or .xls file, read with Apache POI into the same rows (the first in use until
 * `configure` picks another); other files answer `unsupported_file`.
 */
class StandIn(
    val email: String = "owner@example.test",
    val password: String = "titok-123",
    var updateFile: File? = null,
) {
    private var server: HttpServer? = null
    /** Guards the state: calls are served on the server's thread, the knobs run on the test's. */
    private val lock = ReentrantLock()

    /** "http://127.0.0.1:PORT/" once started. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/"

    /** Binds a free port of 127.0.0.1 and starts serving. */
    fun start(): StandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Test-only: adds [n] top-up credits, which ends the unpaid state. */
    fun giveCredits(n: Int): Unit = lock.withLock { credits += n }

    /** Test-only: a fresh one-time pairing code (the real account shows it on its web page). */
    fun pairingCode(): String = lock.withLock {
        (100000 + (Math.random() * 900000).toInt()).toString().also { codes.add(it) }
    }

    /** Test-only: revokes every paired device, as the account owner can on the web page. */
    fun revokeDevices(): Unit = lock.withLock { devices.values.forEach { it.revoked = true } }

    // ---- state ----

    private var seq = 0L
    private fun nextId() = ++seq
    private var credits = 0.0
    private var failedLogins = 0
    private var lockedUntil = 0L
    private val userTokens = HashSet<String>()
    private val codes = HashSet<String>()
    private val devices = LinkedHashMap<String, Device>()
    private val lists = LinkedHashMap<Long, CList>()
    private val fields = LinkedHashMap<Long, FieldRec>()
    private val contacts = LinkedHashMap<Long, ContactRec>()
    private val segments = LinkedHashMap<Long, Seg>()
    private val suppressed = LinkedHashSet<String>()
    private val imports = LinkedHashMap<Long, Imp>()
    private val campaigns = LinkedHashMap<Long, Camp>()
    private val messages = LinkedHashMap<String, Msg>()
    private val leases = HashMap<String, Long>()
    private val inbound = ArrayList<In>()
    private val salt = UUID.randomUUID().toString().replace("-", "")
    private val since = now()

    private class Device(val id: Long) {
        var revoked = false
        var settings: JSONObject = JSONObject().put("rate_per_minute", 10).put("rate_per_hour", 300)
            .put("jitter_seconds", 3).put("quiet_hours_enabled", true)
            .put("quiet_from", "21:00").put("quiet_to", "08:00")
        var settingsVersion = 1
        val seen = HashSet<String>()
    }
    private class CList(val id: Long, var name: String)
    private class FieldRec(val id: Long, val listId: Long, val key: String, var label: String, val type: String, val position: Int)
    private class ContactRec(val id: Long, val listId: Long, var name: String, var phone: String,
                             val data: LinkedHashMap<String, String>, var version: Long = 1)
    private class Seg(val id: Long, val listId: Long, var name: String, var filter: JSONObject)
    private class Imp(val id: Long, val fileName: String, val size: Long, val sheets: Map<String, List<List<String>>>,
                      var listId: Long?, val newListName: String?) {
        var sheet = sheets.keys.first()
        val rows get() = sheets.getValue(sheet)
        var status = "uploaded"
        var headerRow = 1
        var dedup = "update"
        var mapping = JSONArray()
        var stats: JSONObject? = null
        var errors: List<JSONObject> = emptyList()
    }
    private class Camp(val id: Long, val createdAt: String) {
        var name = ""; var listId = 0L; var segmentId: Long? = null; var template = ""
        var sendAt: String? = null; var status = "draft"; var startedAt: String? = null
        var recipients: Int? = null; var charged: Double? = null; var refunded = 0.0
    }
    private class Msg(val id: String, val to: String, val text: String, val parts: Int, val source: String,
                      val campaignId: Long?, val contactName: String?, val createdAt: String) {
        var status = "queued"; var notBefore: OffsetDateTime? = null
        var leaseId: String? = null
        var sentAt: String? = null; var deliveredAt: String? = null; var finalAt: String? = null
        var errorCode: String? = null; var resentAs: String? = null; var resendOf: String? = null
        var resolvedBy: String? = null; var resolvedAt: String? = null
        val events = JSONArray()
    }
    private class In(val id: Long, val deviceMsgId: String, val from: String, val text: String,
                     val receivedAt: String, val stop: Boolean)

    private class Fail(val http: Int, val code: String, message: String = code,
                       val fields: JSONObject? = null, val extra: JSONObject? = null,
                       val retryAfter: Int? = null) : Exception(message)

    // ---- transport ----

    private class Req(val method: String, val path: String, val query: Map<String, String>,
                      val contentType: String, val bytes: ByteArray, val token: String?) {
        val seg = path.split('/')
        var args: List<String> = emptyList()
        val body: JSONObject by lazy {
            val t = String(bytes, Charsets.UTF_8)
            try { if (t.isBlank()) JSONObject() else JSONObject(t) }
            catch (e: Exception) { throw Fail(400, "bad_request", "A kérés törzse nem JSON.") }
        }

        /** Matches "METHOD a/b/＊" patterns; the * parts land in [args]. */
        fun on(m: String, pattern: String): Boolean {
            if (m != method) return false
            val ps = pattern.split('/')
            if (ps.size != seg.size) return false
            val a = ArrayList<String>()
            for (i in ps.indices) if (ps[i] == "*") a.add(seg[i]) else if (ps[i] != seg[i]) return false
            args = a
            return true
        }
        fun id(i: Int = 0): Long = args[i].toLongOrNull() ?: throw Fail(404, "not_found", "Nincs ilyen elem.")
        fun q(k: String): String? = query[k]?.ifEmpty { null }
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var bytes: ByteArray
        var type = "application/json; charset=utf-8"
        try {
            val uri = ex.requestURI
            val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('='); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val r = Req(ex.requestMethod, uri.path.trimStart('/'), query,
                ex.requestHeaders.getFirst("Content-Type") ?: "", ex.requestBody.readBytes(),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
            val file = updateFile
            // Only the file currently held in updateFile is served, read afresh on each request
            // and outside the lock. Any other files/ path falls through to route and gets 404.
            if (r.method == "GET" && r.seg.size == 2 && r.seg[0] == "files" && file != null && r.seg[1] == file.name) {
                bytes = file.readBytes(); type = "application/vnd.android.package-archive"
            } else {
                // Every request except the update-file download runs tick() under the lock before
                // routing, even one that then fails auth or gets 404. There is no timer of its
                // own, so a scheduled campaign turns running, and a finished one done, only when
                // some request arrives.
                bytes = lock.withLock { tick(); route(r) }.toString().toByteArray()
            }
        } catch (f: Fail) {
            status = f.http
            val err = JSONObject().put("code", f.code).put("message", f.message)
            if (f.fields != null) err.put("fields", f.fields)
            val out = JSONObject(f.extra?.toString() ?: "{}").put("error", err)
            if (f.retryAfter != null) ex.responseHeaders.add("Retry-After", f.retryAfter.toString())
            bytes = out.toString().toByteArray()
        } catch (e: Exception) {
            status = 500
            bytes = JSONObject().put("error", JSONObject().put("code", "server_error").put("message", e.toString()))
                .toString().toByteArray()
        }
        try {
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (_: Exception) {
            // The client went away, or the stand-in stopped meanwhile.
        }
    }

    private fun user(r: Req) {
        if (r.token == null || r.token !in userTokens) throw Fail(401, "unauthorized", "Jelentkezz be újra.")
    }

    private fun device(r: Req): Device {
        // A missing Authorization header looks up the key "", which no pairing creates because
        // device tokens start with "d-". It therefore answers 401 unauthorized, not
        // device_revoked.
        val d = devices[r.token ?: ""] ?: throw Fail(401, "unauthorized", "Ismeretlen eszköz.")
        if (d.revoked) throw Fail(401, "device_revoked", "Az eszköz párosítását visszavonták.")
        return d
    }

    private fun route(r: Req): JSONObject {
        if (r.on("POST", "app/v1/auth/login")) return login(r)
        if (r.on("POST", "device/v1/pair")) return pair(r)
        if (r.path.startsWith("device/v1/")) return deviceRoute(r, device(r))
        if (r.path.startsWith("app/v1/")) { user(r); return appRoute(r) }
        throw Fail(404, "not_found", "Nincs ilyen végpont.")
    }

    // ---- account and pairing ----

    private fun login(r: Req): JSONObject {
        // The remaining lock time is cut to whole seconds and Retry-After adds one. With 899,500
        // ms left, wait is 899 and the header says 900. With under a second left, wait is 0 and
        // the attempt is checked normally.
        val wait = (lockedUntil - System.currentTimeMillis()) / 1000
        if (wait > 0) throw Fail(429, "too_many_attempts", "Túl sok próbálkozás.", retryAfter = wait.toInt() + 1)
        if (!r.body.optString("email").trim().equals(email, true) || r.body.optString("password") != password) {
            // The fifth wrong password in a row locks the login for 15 minutes.
            if (++failedLogins >= 5) { failedLogins = 0; lockedUntil = System.currentTimeMillis() + 15 * 60_000 }
            throw Fail(401, "invalid_credentials", "Hibás e-mail-cím vagy jelszó.")
        }
        // User tokens never expire here; only logout removes one, and only the token it was called
        // with.
        failedLogins = 0
        val token = "u-" + UUID.randomUUID()
        userTokens.add(token)
        // The account name in the reply is always the fixed ACCOUNT_NAME, whatever email was used.
        return JSONObject().put("token", token)
            .put("account", JSONObject().put("name", ACCOUNT_NAME).put("email", email))
    }

    private fun pair(r: Req): JSONObject {
        val code = r.body.optString("code")
        if (code.isNotEmpty()) {
            // A pairing code is single use, because remove takes it out of the set. A body without
            // a code instead needs a signed-in user token, and each call adds a new device with
            // the default settings.
            if (!codes.remove(code)) throw Fail(422, "invalid_code", "Érvénytelen vagy lejárt kód.")
        } else user(r)
        val d = Device(nextId())
        val token = "d-" + UUID.randomUUID()
        devices[token] = d
        return JSONObject().put("device_token", token).put("device_id", d.id)
    }

    // ---- app/v1 ----

    private fun appRoute(r: Req): JSONObject {
        val b = if (r.method != "GET" && !r.contentType.startsWith("multipart/")) r.body else null
        return when {
            r.on("POST", "app/v1/auth/logout") -> { userTokens.remove(r.token); JSONObject() }
            r.on("GET", "app/v1/lists") -> data(lists.values.map(::listJson))
            r.on("POST", "app/v1/lists") -> listJson(CList(nextId(), name(b!!)).also { lists[it.id] = it })
            r.on("PATCH", "app/v1/lists/*") -> listJson(list(r.id()).also { it.name = name(b!!) })
            r.on("DELETE", "app/v1/lists/*") -> { deleteList(list(r.id()).id); JSONObject() }
            r.on("POST", "app/v1/lists/*/snapshot") -> snapshot(list(r.id()), b!!)
            r.on("GET", "app/v1/lists/*/fields") -> data(listFields(list(r.id()).id).map(::fieldJson))
            r.on("POST", "app/v1/lists/*/fields") -> fieldJson(addField(list(r.id()).id, b!!.optString("label"), b.optString("type")))
            r.on("PATCH", "app/v1/fields/*") -> fieldJson(field(r.id()).also { it.label = label(b!!.optString("label")) })
            r.on("DELETE", "app/v1/fields/*") -> {
                val f = field(r.id()); fields.remove(f.id)
                contacts.values.filter { it.listId == f.listId }.forEach { it.data.remove(f.key) }
                JSONObject()
            }
            r.on("GET", "app/v1/lists/*/contacts") -> {
                val l = list(r.id())
                val pred = r.q("segment_id")?.let { s -> segments[s.toLongOrNull()]?.takeIf { it.listId == l.id } ?: throw Fail(404, "not_found", "Nincs ilyen szegmens.") }
                    ?.let { compile(it.filter, types(l.id)) }
                page(l.id, r.q("q"), pred, r.q("cursor")?.toLongOrNull(), r.q("limit")?.toIntOrNull() ?: 50)
            }
            r.on("POST", "app/v1/lists/*/contacts/query") -> {
                val l = list(r.id())
                page(l.id, b!!.optString("q").ifBlank { null }, b.optJSONObject("filter")?.let { compile(it, types(l.id)) },
                    if (b.has("cursor")) b.optLong("cursor") else null, b.optInt("limit", 50))
            }
            r.on("POST", "app/v1/lists/*/contacts") -> createContact(list(r.id()).id, b!!)
            r.on("PATCH", "app/v1/contacts/*") -> updateContact(contact(r.id()), b!!)
            r.on("DELETE", "app/v1/contacts/*") -> { contacts.remove(contact(r.id()).id); JSONObject() }
            r.on("GET", "app/v1/lists/*/segments") -> { val l = list(r.id()); data(segments.values.filter { it.listId == l.id }.map(::segJson)) }
            r.on("POST", "app/v1/lists/*/segments") -> {
                val l = list(r.id())
                segJson(Seg(nextId(), l.id, name(b!!), filterOf(b, l.id)).also { segments[it.id] = it })
            }
            r.on("PATCH", "app/v1/segments/*") -> {
                val s = segments[r.id()] ?: throw Fail(404, "not_found", "Nincs ilyen szegmens.")
                s.filter = filterOf(b!!, s.listId); s.name = name(b)
                segJson(s)
            }
            r.on("DELETE", "app/v1/segments/*") -> { segments.remove(r.id()) ?: throw Fail(404, "not_found"); JSONObject() }
            r.on("POST", "app/v1/suppressions") -> {
                val arr = b!!.optJSONArray("phones") ?: JSONArray()
                JSONObject().put("added", (0 until arr.length()).count { i -> norm(arr.optString(i))?.let { suppressed.add(it) } == true })
            }
            r.on("POST", "app/v1/imports") -> upload(r)
            r.on("GET", "app/v1/imports/*") -> impJson(imp(r.id()))
            r.on("PATCH", "app/v1/imports/*") -> configure(imp(r.id()), b!!)
            r.on("POST", "app/v1/imports/*/validate") -> impJson(imp(r.id()).also { runImport(it, false) })
            r.on("POST", "app/v1/imports/*/commit") -> commit(imp(r.id()), b!!)
            r.on("DELETE", "app/v1/imports/*") -> { imports.remove(imp(r.id()).id); JSONObject() }
            r.on("GET", "app/v1/imports/*/errors") -> {
                val errs = imp(r.id()).errors
                val from = (r.q("cursor")?.toIntOrNull() ?: 0).coerceIn(0, errs.size)
                val to = minOf(errs.size, from + (r.q("limit")?.toIntOrNull() ?: 200))
                data(errs.subList(from, to)).put("next_cursor", if (to < errs.size) to else JSONObject.NULL)
            }
            r.on("GET", "app/v1/campaigns") -> data(campaigns.values.reversed().map(::campJson))
            r.on("GET", "app/v1/campaigns/*") -> campJson(camp(r.id()))
            r.on("POST", "app/v1/campaigns") -> campJson(saveCamp(Camp(nextId(), now()), b!!).also { campaigns[it.id] = it })
            r.on("PATCH", "app/v1/campaigns/*") -> {
                val c = camp(r.id())
                if (c.status != "draft") throw Fail(409, "not_editable", "Elindított kampány nem szerkeszthető.")
                campJson(saveCamp(c, b!!))
            }
            r.on("DELETE", "app/v1/campaigns/*") -> {
                val c = camp(r.id())
                if (c.status == "running" || c.status == "scheduled") throw Fail(409, "not_deletable", "Futó kampány nem törölhető; előbb állítsd le.")
                campaigns.remove(c.id); JSONObject()
            }
            r.on("POST", "app/v1/campaigns/*/preview") -> preview(camp(r.id()), b!!.optInt("samples", 20))
            r.on("POST", "app/v1/campaigns/*/test") -> testSend(camp(r.id()), b!!)
            r.on("POST", "app/v1/campaigns/*/start") -> startCamp(camp(r.id()), b!!.optBoolean("skip_incomplete"))
            r.on("POST", "app/v1/campaigns/*/cancel") -> cancelCamp(camp(r.id()))
            // Billing has fixed parts: monthly_remaining is always 0.0 and processor always false.
            // send_blocked.since is the moment this server was created, not the moment credits ran
            // out.
            r.on("GET", "app/v1/billing") -> JSONObject().put("status", if (credits > 0) "active" else "unpaid")
                .put("send_blocked", if (credits > 0) JSONObject.NULL else JSONObject().put("reason", "no_credit").put("since", since))
                .put("credits", JSONObject().put("monthly_remaining", 0.0).put("topup_remaining", credits))
                .put("processor", false)
            r.on("GET", "app/v1/messages") -> {
                val st = r.q("status"); val cid = r.q("campaign")?.toLongOrNull()
                val rows = messages.values.reversed().filter { m ->
                    (st == null || m.status == st) && (cid == null || m.campaignId == cid)
                }
                cursorPage(rows.map(::msgJson), r)
            }
            r.on("GET", "app/v1/messages/*") -> msgJson(msg(r.args[0]))
            r.on("POST", "app/v1/messages/*/resend") -> resend(msg(r.args[0]))
            r.on("POST", "app/v1/messages/*/confirm-sent") -> close(msg(r.args[0]), "sent")
            r.on("POST", "app/v1/messages/*/dismiss") -> close(msg(r.args[0]), "failed")
            r.on("GET", "app/v1/inbound") -> {
                val rows = inbound.reversed().filter { r.q("stop") == null || it.stop }
                cursorPage(rows.map(::inJson), r)
            }
            else -> throw Fail(404, "not_found", "Nincs ilyen végpont.")
        }
    }

    private fun data(items: List<JSONObject>) = JSONObject().put("data", JSONArray(items))

    /** Offset paging with a string cursor, as `messages` and `inbound` page. */
    private fun cursorPage(rows: List<JSONObject>, r: Req): JSONObject {
        val from = (r.q("cursor")?.toIntOrNull() ?: 0).coerceIn(0, rows.size)
        val to = minOf(rows.size, from + (r.q("limit")?.toIntOrNull() ?: 50))
        return data(rows.subList(from, to)).put("next_cursor", if (to < rows.size) to.toString() else JSONObject.NULL)
    }

    private fun name(b: JSONObject): String =
        b.optString("name").trim().ifEmpty { throw invalid("name", "Add meg a nevet.") }
    private fun label(s: String) = s.trim().ifEmpty { throw invalid("label", "Add meg a mező nevét.") }
    private fun invalid(field: String, msg: String) =
        Fail(422, "validation_failed", msg, JSONObject().put(field, msg))

    // ---- lists, fields, contacts, segments ----

    private fun list(id: Long) = lists[id] ?: throw Fail(404, "not_found", "Nincs ilyen lista.")
    private fun field(id: Long) = fields[id] ?: throw Fail(404, "not_found", "Nincs ilyen mező.")
    private fun contact(id: Long) = contacts[id] ?: throw Fail(404, "not_found", "Nincs ilyen kontakt.")
    private fun listFields(listId: Long) = fields.values.filter { it.listId == listId }
    private fun types(listId: Long) = listFields(listId).associate { it.key to it.type }

    private fun listJson(l: CList) = JSONObject().put("id", l.id).put("name", l.name)
        .put("contact_count", contacts.values.count { it.listId == l.id })
    private fun fieldJson(f: FieldRec) = JSONObject().put("id", f.id).put("list_id", f.listId).put("key", f.key)
        .put("label", f.label).put("type", f.type).put("position", f.position)
    private fun contactJson(c: ContactRec) = JSONObject().put("id", c.id).put("list_id", c.listId).put("name", c.name)
        .put("phone", c.phone).put("data", JSONObject(c.data)).put("suppressed", c.phone in suppressed)
        .put("version", c.version)
    private fun segJson(s: Seg) = JSONObject().put("id", s.id).put("list_id", s.listId).put("name", s.name)
        .put("filter", s.filter).put("count", contacts.values.count(compileOrNone(s)))

    private fun compileOrNone(s: Seg): (ContactRec) -> Boolean {
        val p = try { compile(s.filter, types(s.listId)) } catch (_: Fail) { return { false } }
        return { it.listId == s.listId && p(it) }
    }

    private fun deleteList(id: Long) {
        lists.remove(id)
        fields.values.removeIf { it.listId == id }
        contacts.values.removeIf { it.listId == id }
        segments.values.removeIf { it.listId == id }
    }

    private fun filterOf(b: JSONObject, listId: Long): JSONObject {
        val f = b.optJSONObject("filter") ?: throw Fail(422, "invalid_filter", "Hiányzó szűrő.")
        compile(f, types(listId))
        return f
    }

    private fun addField(listId: Long, rawLabel: String, type: String): FieldRec {
        val label = label(rawLabel)
        if (type !in TYPES) throw invalid("type", "Ismeretlen mezőtípus: $type")
        if (listFields(listId).any { it.label.equals(label, true) }) throw invalid("label", "Már van ilyen nevű mező.")
        val base = slug(label).let { if (it == "name" || it == "phone") "${it}_2" else it }
        var key = base; var n = 2
        while (listFields(listId).any { it.key == key }) key = "${base}_${n++}"
        return FieldRec(nextId(), listId, key, label, type, listFields(listId).size + 1).also { fields[it.id] = it }
    }

    /** Checked custom-field values; a blank value removes the key. */
    private fun checkData(listId: Long, d: JSONObject?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        if (d == null) return out
        val t = types(listId)
        for (k in d.keys()) {
            val v = if (d.isNull(k)) "" else d.optString(k).trim()
            val type = t[k] ?: throw invalid("data.$k", "Ismeretlen mező: $k")
            if (v.isNotEmpty() && !valueOk(type, v)) throw invalid("data.$k", "Érvénytelen érték: $v")
            out[k] = if (v.isEmpty()) v else canon(type, v)
        }
        return out
    }

    private fun valueOk(type: String, v: String) = when (type) {
        "number" -> v.replace(',', '.').toDoubleOrNull() != null
        "date" -> runCatching { LocalDate.parse(v) }.isSuccess
        "bool" -> v.lowercase() in TRUE || v.lowercase() in FALSE
        "phone" -> norm(v) != null
        else -> true
    }

    /** The stored form of a valid value: phones in E.164, bools as "true" / "false" (as the app reads them). */
    private fun canon(type: String, v: String) = when (type) {
        "phone" -> norm(v)!!
        "bool" -> (v.lowercase() in TRUE).toString()
        else -> v
    }

    private fun createContact(listId: Long, b: JSONObject): JSONObject {
        val phone = norm(b.optString("phone")) ?: throw invalid("phone", "Érvénytelen telefonszám.")
        if (contacts.values.any { it.listId == listId && it.phone == phone }) throw invalid("phone", "Ez a szám már szerepel a listán.")
        val c = ContactRec(nextId(), listId, b.optString("name").trim(), phone, LinkedHashMap())
        checkData(listId, b.optJSONObject("data")).forEach { (k, v) -> if (v.isNotEmpty()) c.data[k] = v }
        contacts[c.id] = c
        return contactJson(c)
    }

    private fun updateContact(c: ContactRec, b: JSONObject): JSONObject {
        if (b.optLong("base_version", -1) != c.version) {
            throw Fail(409, "conflict", "A kontaktot közben máshol módosították.",
                extra = JSONObject().put("contact", contactJson(c)))
        }
        val phone = if (b.has("phone")) norm(b.optString("phone")) ?: throw invalid("phone", "Érvénytelen telefonszám.") else c.phone
        if (contacts.values.any { it.listId == c.listId && it.phone == phone && it.id != c.id }) throw invalid("phone", "Ez a szám már szerepel a listán.")
        val d = checkData(c.listId, b.optJSONObject("data"))
        c.phone = phone
        if (b.has("name")) c.name = b.optString("name").trim()
        d.forEach { (k, v) -> if (v.isEmpty()) c.data.remove(k) else c.data[k] = v }
        c.version++
        return contactJson(c)
    }

    private fun page(listId: Long, q: String?, pred: ((ContactRec) -> Boolean)?, cursor: Long?, limit: Int): JSONObject {
        val qq = q?.trim()?.lowercase()
        val qDigits = qq?.filter { it.isDigit() }.orEmpty()
        val all = contacts.values.filter { c ->
            c.listId == listId && (pred == null || pred(c)) && (qq.isNullOrEmpty() || c.name.lowercase().contains(qq) ||
                c.phone.contains(qq) || (qDigits.length >= 3 && c.phone.contains(qDigits)) ||
                c.data.values.any { it.lowercase().contains(qq) })
        }
        val rest = all.filter { cursor == null || it.id > cursor }
        val rows = rest.take(limit.coerceIn(1, 500))
        return data(rows.map(::contactJson)).put("total", all.size)
            .put("suppressed_total", all.count { it.phone in suppressed })
            .put("next_cursor", if (rest.size > rows.size) rows.last().id else JSONObject.NULL)
    }

    private fun snapshot(l: CList, b: JSONObject): JSONObject {
        val pred = compile(filterOf(b, l.id), types(l.id))
        val n = CList(nextId(), name(b)).also { lists[it.id] = it }
        listFields(l.id).forEach { f -> FieldRec(nextId(), n.id, f.key, f.label, f.type, f.position).also { fields[it.id] = it } }
        contacts.values.filter { it.listId == l.id && pred(it) }.toList().forEach { c ->
            ContactRec(nextId(), n.id, c.name, c.phone, LinkedHashMap(c.data)).also { contacts[it.id] = it }
        }
        return listJson(n)
    }

    /** The rule tree `{op, rules:[{field, cmp, value} | group]}` as a predicate; bad trees fail `invalid_filter`. */
    private fun compile(node: JSONObject, types: Map<String, String>): (ContactRec) -> Boolean {
        fun bad(msg: String) = Fail(422, "invalid_filter", msg)
        if (node.has("rules")) {
            val arr = node.optJSONArray("rules") ?: throw bad("A szabályok listája hibás.")
            val kids = (0 until arr.length()).map { compile(arr.optJSONObject(it) ?: throw bad("Hibás szabály."), types) }
            val or = node.optString("op").equals("or", true)
            return { c -> kids.isEmpty() || if (or) kids.any { it(c) } else kids.all { it(c) } }
        }
        val field = node.optString("field")
        val type = when (field) { "name" -> "text"; "phone" -> "phone"; else -> types[field] ?: throw bad("Ismeretlen mező: $field") }
        val raw = node.opt("value")
        val vals = when (raw) {
            is JSONArray -> (0 until raw.length()).map { raw.optString(it).trim() }
            null, JSONObject.NULL -> emptyList()
            else -> listOf(raw.toString().trim())
        }
        val cmp = node.optString("cmp")
        val arity = when (cmp) { "between" -> 2; "empty", "not_empty", "is_true", "is_false" -> 0; "in" -> -1; else -> 1 }
        if (arity > 0 && vals.size < arity || arity < 0 && vals.isEmpty()) throw bad("Hiányzó érték: $field")
        val ordered = cmp in setOf("gt", "gte", "lt", "lte", "between")
        if ((ordered || cmp == "eq" || cmp == "neq" || cmp == "in") && vals.any { !valueOk(type, it) && type != "phone" })
            throw bad("Érvénytelen érték a(z) $field mezőhöz.")
        fun get(c: ContactRec) = when (field) { "name" -> c.name; "phone" -> c.phone; else -> c.data[field].orEmpty() }
        fun order(a: String, b: String): Int? =
            if (type == "number") a.replace(',', '.').toDoubleOrNull()?.let { x -> b.replace(',', '.').toDoubleOrNull()?.let { x.compareTo(it) } }
            else if (a.isEmpty()) null else a.compareTo(b)
        fun eq(a: String, b: String) = when (type) {
            "number", "date" -> order(a, b) == 0
            "phone" -> (norm(a) ?: a) == (norm(b) ?: b)
            else -> a.equals(b, true)
        }
        val one = vals.firstOrNull().orEmpty()
        val test: (String) -> Boolean = when (cmp) {
            "eq" -> { v -> eq(v, one) }
            "neq" -> { v -> !eq(v, one) }
            "contains" -> { v -> v.contains(one, true) }
            "not_contains" -> { v -> !v.contains(one, true) }
            "in" -> { v -> vals.any { eq(v, it) } }
            "gt" -> { v -> (order(v, one) ?: 0) > 0 }
            "gte" -> { v -> order(v, one)?.let { it >= 0 } == true }
            "lt" -> { v -> (order(v, one) ?: 0) < 0 }
            "lte" -> { v -> order(v, one)?.let { it <= 0 } == true }
            "between" -> { v -> order(v, vals[0])?.let { it >= 0 } == true && order(v, vals[1])?.let { it <= 0 } == true }
            "empty" -> { v -> v.isBlank() }
            "not_empty" -> { v -> v.isNotBlank() }
            "is_true" -> { v -> v.lowercase() in TRUE }
            "is_false" -> { v -> v.lowercase() in FALSE }
            else -> throw bad("Ismeretlen összehasonlítás: $cmp")
        }
        return { c -> test(get(c)) }
    }

    // ---- imports ----

    private fun imp(id: Long) = imports[id] ?: throw Fail(404, "not_found", "Nincs ilyen import.")

    private fun upload(r: Req): JSONObject {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(r.contentType)?.groupValues?.get(1)
            ?: throw Fail(400, "bad_request", "Nem multipart kérés.")
        val form = HashMap<String, String>()
        var fileName: String? = null
        var content = ByteArray(0)
        val delim = "--$boundary".toByteArray()
        var pos = indexOf(r.bytes, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size + 2
            if (start > r.bytes.size || r.bytes[pos + delim.size] == '-'.code.toByte()) break
            val next = indexOf(r.bytes, delim, start)
            if (next < 0) break
            val part = r.bytes.copyOfRange(start, next - 2)
            val sep = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            val head = String(part, 0, sep, Charsets.UTF_8)
            val name = Regex("(?<![a-z])name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            val fn = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val body = part.copyOfRange(sep + 4, part.size)
            if (fn != null) { fileName = fn; content = body } else form[name] = String(body, Charsets.UTF_8)
            pos = next
        }
        if (fileName == null) throw Fail(422, "validation_failed", "Hiányzik a fájl.", JSONObject().put("file", "Hiányzik a fájl."))
        // The limit counts every import not yet done, so validated and uploaded ones both count
        // toward the ten.
        if (imports.values.count { it.status != "done" } >= 10) throw Fail(429, "too_many_open", "Túl sok befejezetlen import.")
        if (content.isEmpty()) throw Fail(422, "empty_file", "A fájl üres.")
        if (content.size > 10 * 1024 * 1024) throw Fail(413, "file_too_large", "A fájl túl nagy.")
        val excel = Regex("(?i).*\\.xlsx?$").matches(fileName)
        if (!excel && !Regex("(?i).*\\.(csv|txt)$").matches(fileName)) throw Fail(415, "unsupported_file", "Csak Excel vagy CSV fájl tölthető fel.")
        if (!excel && content.any { it == 0.toByte() }) throw Fail(422, "unreadable_file", "A fájl nem olvasható.")
        val listId = form["list_id"]?.toLongOrNull()?.let { list(it).id }
        val newName = form["new_list_name"]?.trim()?.ifEmpty { null }
        if (listId == null && newName == null) throw invalid("new_list_name", "Válassz listát vagy adj nevet az újnak.")
        val imp = Imp(nextId(), fileName, content.size.toLong(), if (excel) excel(content) else mapOf(SHEET to csv(decode(content))), listId, newName)
        imp.mapping = guessMapping(imp)
        imports[imp.id] = imp
        return impJson(imp)
    }

    private fun configure(imp: Imp, b: JSONObject): JSONObject {
        if (imp.status == "done") throw Fail(409, "not_editable", "A befejezett import nem módosítható.")
        if (b.has("dedup_mode")) imp.dedup = b.optString("dedup_mode").takeIf { it == "skip" || it == "update" }
            ?: throw invalid("dedup_mode", "Ismeretlen mód.")
        if (b.has("sheet")) {
            imp.sheet = b.optString("sheet").takeIf { it in imp.sheets } ?: throw invalid("sheet", "Nincs ilyen munkalap.")
            imp.mapping = guessMapping(imp)
        }
        if (b.has("header_row")) {
            imp.headerRow = b.optInt("header_row").takeIf { it in 1..20 } ?: throw invalid("header_row", "1 és 20 közötti sor lehet.")
            imp.mapping = guessMapping(imp)
        }
        // Any PATCH, even an empty one, resets status to uploaded and drops stats and errors. A
        // commit after it therefore needs a fresh validate first, or it gets 409 not_validated.
        if (b.has("mapping")) imp.mapping = b.optJSONArray("mapping") ?: JSONArray()
        imp.status = "uploaded"; imp.stats = null; imp.errors = emptyList()
        return impJson(imp)
    }

    private fun commit(imp: Imp, b: JSONObject): JSONObject {
        if (!b.optBoolean("consent")) throw invalid("consent", "A hozzájárulás megerősítése kötelező.")
        if (imp.status != "validated") throw Fail(409, "not_validated", "Előbb ellenőrizd az importot.")
        runImport(imp, true)
        imp.status = "done"
        return impJson(imp)
    }

    private fun columns(imp: Imp): List<Pair<String, List<String>>> {
        val width = imp.rows.maxOfOrNull { it.size } ?: 0
        val head = imp.rows.getOrNull(imp.headerRow - 1).orEmpty()
        val body = imp.rows.drop(imp.headerRow)
        return (0 until width).map { i ->
            head.getOrElse(i) { "" }.trim() to body.mapNotNull { it.getOrNull(i)?.trim()?.ifEmpty { null } }.take(3)
        }
    }

    private fun guessMapping(imp: Imp): JSONArray {
        val out = JSONArray()
        val known = imp.listId?.let { listFields(it) }.orEmpty()
        var phone = false; var name = false
        columns(imp).forEachIndexed { i, (h, _) ->
            val s = slug(h)
            val m = JSONObject().put("col", i)
            val f = known.firstOrNull { it.key == s || slug(it.label) == s }
            when {
                !phone && (s.contains("telefon") || s.contains("phone") || s.contains("mobil") || s == "tel") -> { phone = true; m.put("target", "phone") }
                !name && (s == "nev" || s == "name" || s.endsWith("_nev") || s.endsWith("_name")) -> { name = true; m.put("target", "name") }
                f != null -> m.put("target", "field").put("key", f.key)
                else -> m.put("target", "skip")
            }
            out.put(m)
        }
        return out
    }

    private fun maps(imp: Imp) = (0 until imp.mapping.length()).mapNotNull { imp.mapping.optJSONObject(it) }

    private fun mappingErrors(imp: Imp): JSONObject {
        val e = JSONObject()
        val ms = maps(imp)
        val known = imp.listId?.let { listFields(it) }.orEmpty()
        val targets = ms.map { it.optString("target") }
        if ("phone" !in targets) e.put("phone", "Jelöld ki a telefonszám oszlopát.")
        if (targets.count { it == "phone" } > 1) e.put("mapping", "Csak egy oszlop lehet telefonszám.")
        else if (targets.count { it == "name" } > 1) e.put("mapping", "Csak egy oszlop lehet név.")
        val seen = HashSet<String>()
        for (m in ms) {
            val col = "col.${m.optInt("col")}"
            when (m.optString("target")) {
                "field" -> { val k = m.optString("key")
                    if (known.none { it.key == k }) e.put(col, "Ismeretlen mező.")
                    else if (!seen.add(k)) e.put(col, "Ez a mező már egy másik oszlophoz tartozik.") }
                "new_field" -> { val l = m.optString("label").trim()
                    if (l.isEmpty()) e.put(col, "Adj nevet az új mezőnek.")
                    else if (known.any { it.label.equals(l, true) } || !seen.add(slug(l))) e.put(col, "Már van ilyen nevű mező.")
                    else if (m.optString("type", "text") !in TYPES) e.put(col, "Ismeretlen mezőtípus.") }
            }
        }
        return e
    }

    private class Row(val rowNo: Int, val raw: List<String>, val phone: String?, val name: String?,
                      val data: Map<String, String>, val dropped: Map<String, String>, val error: String?, val reason: String?)

    private fun mapRows(imp: Imp): List<Row> {
        val heads = columns(imp).map { it.first }
        val known = imp.listId?.let { types(it) }.orEmpty()
        return imp.rows.drop(imp.headerRow).mapIndexedNotNull { i, cells ->
            if (cells.all { it.isBlank() }) return@mapIndexedNotNull null
            var phoneRaw: String? = null; var name: String? = null
            val data = LinkedHashMap<String, String>(); val dropped = LinkedHashMap<String, String>()
            for (m in maps(imp)) {
                val col = m.optInt("col")
                val v = cells.getOrNull(col)?.trim().orEmpty()
                when (m.optString("target")) {
                    "phone" -> phoneRaw = v
                    "name" -> name = v
                    "field", "new_field" -> if (v.isNotEmpty()) {
                        val key = if (m.optString("target") == "field") m.optString("key") else slug(m.optString("label"))
                        val type = known[key] ?: m.optString("type", "text")
                        if (valueOk(type, v)) data[key] = canon(type, v)
                        else dropped[heads.getOrElse(col) { "" }.ifEmpty { letter(col) }] = v
                    }
                }
            }
            val phone = phoneRaw?.let { norm(it) }
            val (reason, error) = when {
                phoneRaw.isNullOrEmpty() -> "missing_phone" to "Hiányzó telefonszám."
                phone == null -> "invalid_phone" to "Érvénytelen telefonszám: $phoneRaw"
                else -> null to null
            }
            Row(imp.headerRow + i + 1, cells, phone, name?.ifEmpty { null }, data, dropped, error, reason)
        }
    }

    /** Validates (stats, row errors) and, with [apply], writes the rows into the target list. */
    private fun runImport(imp: Imp, apply: Boolean) {
        val me = mappingErrors(imp)
        if (me.length() > 0) throw Fail(422, "invalid_mapping", me.optString(me.keys().next()), me)
        // While validating an import into a new list, listId stays null and no contact matches it.
        // Every valid phone that is unique in the file then counts as new, and the list itself is
        // only created at commit.
        val listId = if (!apply) imp.listId else imp.listId ?: CList(nextId(), imp.newListName ?: imp.fileName)
            .also { lists[it.id] = it; imp.listId = it.id }.id
        if (apply) for (m in maps(imp)) if (m.optString("target") == "new_field") {
            val f = addField(listId!!, m.optString("label"), m.optString("type", "text"))
            m.put("target", "field").put("key", f.key)
        }
        val s = linkedMapOf("new" to 0, "updated" to 0, "skipped_existing" to 0, "duplicate_in_file" to 0,
            "missing_phone" to 0, "invalid_phone" to 0, "suppressed" to 0, "values_dropped" to 0)
        val errs = ArrayList<JSONObject>()
        val seen = HashSet<String>()
        for (row in mapRows(imp)) {
            s["values_dropped"] = s["values_dropped"]!! + row.dropped.size
            if (row.phone == null) {
                s[row.reason!!] = s[row.reason]!! + 1
                errs.add(JSONObject().put("row_no", row.rowNo).put("reason", row.reason).put("detail", row.error).put("raw", JSONArray(row.raw)))
                continue
            }
            if (!seen.add(row.phone)) { s["duplicate_in_file"] = s["duplicate_in_file"]!! + 1; continue }
            if (row.phone in suppressed) s["suppressed"] = s["suppressed"]!! + 1
            val old = contacts.values.firstOrNull { it.listId == listId && it.phone == row.phone }
            val key = when { old == null -> "new"; imp.dedup == "update" -> "updated"; else -> "skipped_existing" }
            s[key] = s[key]!! + 1
            if (!apply) continue
            if (old == null) {
                ContactRec(nextId(), listId!!, row.name.orEmpty(), row.phone, LinkedHashMap(row.data)).also { contacts[it.id] = it }
            } else if (key == "updated") {
                row.name?.let { old.name = it }
                old.data.putAll(row.data); old.version++
            }
        }
        imp.stats = JSONObject(s)
        imp.errors = errs
        imp.status = "validated"
    }

    private fun impJson(imp: Imp): JSONObject {
        val cols = columns(imp)
        val dataRows = imp.rows.drop(imp.headerRow).count { r -> r.any { it.isNotBlank() } }
        val l = imp.listId?.let { lists[it] }
        // running is always false and error_message always null, because validate and commit
        // finish within the request that starts them.
        return JSONObject().put("id", imp.id).put("status", imp.status).put("running", false)
            .put("error_count", imp.errors.size).put("error_message", JSONObject.NULL)
            .put("file", JSONObject().put("name", imp.fileName).put("size", imp.size))
            .put("sheets", JSONArray(imp.sheets.map { (n, r) -> JSONObject().put("name", n).put("rows", r.size) }))
            .put("sheet", imp.sheet).put("header_row", imp.headerRow).put("row_count_estimate", dataRows)
            .put("list", l?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
            .put("new_list_name", imp.newListName ?: JSONObject.NULL).put("dedup_mode", imp.dedup)
            .put("columns", JSONArray(cols.mapIndexed { i, (h, s) ->
                JSONObject().put("col", i).put("letter", letter(i)).put("header", h).put("samples", JSONArray(s))
            }))
            .put("mapping", imp.mapping)
            .put("fields", JSONArray(imp.listId?.let { listFields(it) }.orEmpty().map(::fieldJson)))
            .put("mapping_errors", if (imp.status == "done") JSONObject() else mappingErrors(imp))
            .put("preview", JSONArray(mapRows(imp).take(5).map { r ->
                JSONObject().put("row_no", r.rowNo).put("phone", r.phone ?: JSONObject.NULL).put("name", r.name ?: JSONObject.NULL)
                    .put("data", JSONObject(r.data)).put("dropped", JSONObject(r.dropped))
                    .put("error", r.error ?: JSONObject.NULL)
            }))
            .put("stats", imp.stats ?: JSONObject.NULL)
            .put("consent_text", CONSENT)
    }

    // ---- campaigns and billing ----

    private fun camp(id: Long) = campaigns[id] ?: throw Fail(404, "not_found", "Nincs ilyen kampány.")
    private fun msg(id: String) = messages[id] ?: throw Fail(404, "not_found", "Nincs ilyen üzenet.")

    private fun saveCamp(c: Camp, b: JSONObject): Camp {
        val errs = JSONObject()
        val name = b.optString("name").trim()
        val template = b.optString("template").trim()
        val l = lists[b.optLong("list_id")]
        val segId = if (b.isNull("segment_id")) null else b.optLong("segment_id")
        val sendAt = if (b.isNull("send_at")) null else b.optString("send_at").ifEmpty { null }
        if (name.isEmpty()) errs.put("name", "Add meg a kampány nevét.")
        if (template.isEmpty()) errs.put("template", "Írd meg az üzenetet.")
        if (l == null) errs.put("list_id", "Válassz listát.")
        if (segId != null && segments[segId]?.listId != l?.id) errs.put("segment_id", "A szegmens nem ehhez a listához tartozik.")
        if (sendAt != null && runCatching { OffsetDateTime.parse(sendAt) }.isFailure) errs.put("send_at", "Érvénytelen időpont.")
        if (errs.length() > 0) throw Fail(422, "validation_failed", errs.optString(errs.keys().next()), errs)
        c.name = name; c.template = template; c.listId = l!!.id; c.segmentId = segId; c.sendAt = sendAt
        return c
    }

    private fun campJson(c: Camp): JSONObject {
        val ms = messages.values.filter { it.campaignId == c.id }
        val counts = JSONObject()
        // No code in this server sets a message to expired, so that count stays 0.
        for (k in listOf("queued", "sending", "sent", "delivered", "failed", "unknown", "expired", "cancelled"))
            counts.put(k, ms.count { it.status == k })
        val seg = c.segmentId?.let { segments[it] }
        return JSONObject().put("id", c.id).put("name", c.name).put("status", c.status)
            .put("list", JSONObject().put("id", c.listId).put("name", lists[c.listId]?.name ?: ""))
            .put("segment", seg?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
            .put("template", c.template).put("send_at", c.sendAt ?: JSONObject.NULL)
            .put("recipients", c.recipients ?: JSONObject.NULL).put("credits_charged", c.charged ?: JSONObject.NULL)
            .put("credits_refunded", c.refunded).put("credits_net", (c.charged ?: 0.0) - c.refunded)
            .put("counts", counts).put("created_at", c.createdAt).put("started_at", c.startedAt ?: JSONObject.NULL)
    }

    private class Rcpt(val c: ContactRec, val body: String, val parts: Int, val gsm: Boolean, val skip: String?, val missing: List<String>)

    private fun variables(t: String) = VAR_RE.findAll(t).map { it.groupValues[1] }.distinct().toList()

    /** Resolves one template variable for [c]: name/phone aliases, then a field label or key; null if unknown. */
    private fun resolve(v: String, c: ContactRec?, listId: Long): String? {
        val k = v.trim().lowercase()
        if (k in setOf("nev", "név", "name")) return c?.name.orEmpty()
        if (k in setOf("phone", "telefonszam", "telefonszám")) return c?.phone.orEmpty()
        val f = listFields(listId).lastOrNull { it.key.lowercase() == k || it.label.lowercase() == k } ?: return null
        return c?.data?.get(f.key).orEmpty()
    }

    private fun render(camp: Camp, c: ContactRec?) =
        VAR_RE.replace(camp.template) { m -> resolve(m.groupValues[1], c, camp.listId) ?: m.value }

    private fun recipients(camp: Camp): List<Rcpt> {
        val seg = camp.segmentId?.let { segments[it] }
        val pred = seg?.let { compile(it.filter, types(camp.listId)) }
        val vars = variables(camp.template).filter { resolve(it, null, camp.listId) != null }
        val seen = HashSet<String>()
        return contacts.values.filter { it.listId == camp.listId && (pred == null || pred(it)) }.map { c ->
            val body = render(camp, c)
            val (gsm, parts) = smsParts(body)
            val missing = vars.filter { resolve(it, c, camp.listId).isNullOrBlank() }
            val skip = when {
                norm(c.phone) == null -> "invalid_number"
                c.phone in suppressed -> "suppressed"
                !seen.add(c.phone) -> "duplicate"
                missing.isNotEmpty() -> "incomplete"
                parts > 10 -> "too_long"
                else -> null
            }
            Rcpt(c, body, parts, gsm, skip, missing)
        }
    }

    private fun preview(camp: Camp, samples: Int): JSONObject {
        val rs = recipients(camp)
        val ok = rs.filter { it.skip == null }
        val needed = ok.sumOf { it.parts }.toDouble()
        val skipped = JSONObject()
        rs.mapNotNull { it.skip }.groupingBy { it }.eachCount().forEach { (k, n) -> skipped.put(k, n) }
        val missing = JSONObject()
        rs.filter { it.skip == null || it.skip == "incomplete" }.flatMap { it.missing }.groupingBy { it }.eachCount().forEach { (k, n) -> missing.put(k, n) }
        val vars = variables(camp.template)
        val rate = devices.values.firstOrNull { !it.revoked }?.settings?.optInt("rate_per_minute", 10) ?: 10
        return JSONObject().put("variables", JSONArray(vars))
            .put("unknown_variables", JSONArray(vars.filter { resolve(it, null, camp.listId) == null }))
            .put("total", rs.size).put("sendable", ok.size).put("skipped", skipped).put("missing_by_variable", missing)
            .put("samples", JSONArray(rs.filter { it.skip == null || it.skip == "incomplete" }.take(samples).map {
                JSONObject().put("contact_id", it.c.id).put("name", it.c.name).put("to", it.c.phone).put("body", it.body)
                    .put("parts", it.parts).put("encoding", if (it.gsm) "gsm7" else "ucs2")
            }))
            .put("parts", JSONObject().put("max", rs.maxOfOrNull { it.parts } ?: 1))
            .put("credits", JSONObject().put("per_message", if (ok.isEmpty()) 1.0 else needed / ok.size)
                .put("needed", needed).put("available", credits))
            .put("minutes", (ok.size + rate - 1) / rate)
    }

    private fun noCredit(): Nothing = throw Fail(402, "insufficient_credits", "Nincs elég kredit.")

    private fun testSend(camp: Camp, b: JSONObject): JSONObject {
        val to = norm(b.optString("to")) ?: throw invalid("to", "Érvénytelen telefonszám.")
        val c = if (b.has("contact_id")) contacts[b.optLong("contact_id")]?.takeIf { it.listId == camp.listId } else null
        val body = render(camp, c ?: contacts.values.firstOrNull { it.listId == camp.listId })
        val parts = smsParts(body).second
        // Credits are charged per SMS part when the test send is queued. The whole text is
        // rendered from the chosen contact or, when none is valid, from the list's first contact.
        // For example, a 161-unit GSM-7 body costs 2 credits.
        if (credits < parts) noCredit()
        credits -= parts
        val m = queue(Msg("m" + nextId(), to, body, parts, "test", null, c?.name, now()))
        return JSONObject().put("ok", true).put("message", msgJson(m))
    }

    private fun startCamp(camp: Camp, skip: Boolean): JSONObject {
        if (camp.status != "draft") throw Fail(409, "not_startable", "A kampány már elindult.")
        if (credits <= 0) noCredit()
        val rs = recipients(camp)
        val incomplete = rs.count { it.skip == "incomplete" }
        if (incomplete > 0 && !skip) throw Fail(422, "incomplete_recipients", "$incomplete címzettnél hiányzik a sablon egy változójának értéke.")
        val ok = rs.filter { it.skip == null }
        if (ok.isEmpty()) throw Fail(422, "no_recipients", "Nincs kinek küldeni.")
        val needed = ok.sumOf { it.parts }.toDouble()
        if (needed > credits) noCredit()
        credits -= needed
        val at = camp.sendAt?.let { OffsetDateTime.parse(it) }
        // A future send_at is compared with this machine's clock. Its messages get notBefore set,
        // so lease skips them until that time, and tick moves the campaign to running once the
        // time has passed.
        val later = at != null && at.isAfter(OffsetDateTime.now())
        camp.status = if (later) "scheduled" else "running"
        camp.startedAt = now(); camp.recipients = ok.size; camp.charged = needed
        ok.forEach { r ->
            queue(Msg("m" + nextId(), r.c.phone, r.body, r.parts, "campaign", camp.id, r.c.name, now())).notBefore = at
        }
        return campJson(camp)
    }

    private fun cancelCamp(camp: Camp): JSONObject {
        if (camp.status != "running" && camp.status != "scheduled") throw Fail(409, "not_cancellable", "A kampány már nem állítható le.")
        val gone = messages.values.filter { it.campaignId == camp.id && it.status == "queued" }
        gone.forEach { it.status = "cancelled"; it.finalAt = now() }
        val refund = gone.sumOf { it.parts }.toDouble()
        credits += refund; camp.refunded += refund
        camp.status = "cancelled"
        return campJson(camp).put("cancelled_messages", gone.size)
    }

    /** Moves scheduled campaigns whose time came to running, and finished ones to done. */
    private fun tick() {
        val nowT = OffsetDateTime.now()
        for (c in campaigns.values) {
            // Both checks run in the same pass, so a scheduled campaign whose time has come and
            // which has no queued or sending message goes straight to done. Messages left in
            // unknown do not keep a campaign running.
            if (c.status == "scheduled" && c.sendAt?.let { !OffsetDateTime.parse(it).isAfter(nowT) } == true) c.status = "running"
            if (c.status == "running" && messages.values.none { it.campaignId == c.id && (it.status == "queued" || it.status == "sending") })
                c.status = "done"
        }
    }

    // ---- messages ----

    private fun queue(m: Msg): Msg {
        messages[m.id] = m
        return m
    }

    private fun msgJson(m: Msg): JSONObject {
        val camp = m.campaignId?.let { campaigns[it] }
        val open = m.status == "unknown" && m.resolvedAt == null
        return JSONObject().put("id", m.id).put("status", m.status).put("to", m.to)
            .put("contact_name", m.contactName ?: JSONObject.NULL)
            .put("campaign", camp?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
            .put("text", m.text).put("text_purged", false).put("parts", m.parts).put("source", m.source)
            .put("created_at", m.createdAt).put("sent_at", m.sentAt ?: JSONObject.NULL)
            .put("delivered_at", m.deliveredAt ?: JSONObject.NULL).put("final_at", m.finalAt ?: JSONObject.NULL)
            .put("error", m.errorCode?.let { JSONObject().put("code", it) } ?: JSONObject.NULL)
            .put("can_resend", open && m.resentAs == null && m.to !in suppressed)
            .put("resent_as", m.resentAs ?: JSONObject.NULL).put("resend_of", m.resendOf ?: JSONObject.NULL)
            .put("can_resolve", open).put("resolved_by_user", m.resolvedBy ?: JSONObject.NULL)
            .put("resolved_at", m.resolvedAt ?: JSONObject.NULL).put("events", m.events)
    }

    private fun checkOpen(m: Msg) {
        if (m.resolvedAt != null) throw Fail(409, "already_resolved", "Ezt az üzenetet már lezárták.")
        if (m.status != "unknown") throw Fail(409, "not_unknown", "Az üzenet állapota már ismert.")
    }

    private fun resend(m: Msg): JSONObject {
        checkOpen(m)
        if (m.resentAs != null) throw Fail(409, "already_resolved", "Ezt az üzenetet már újraküldték.")
        if (m.to in suppressed) throw Fail(409, "suppressed", "A címzett leiratkozott.")
        if (credits < m.parts) noCredit()
        credits -= m.parts
        val n = queue(Msg("m" + nextId(), m.to, m.text, m.parts, m.source, m.campaignId, m.contactName, now()))
        n.resendOf = m.id; m.resentAs = n.id
        return msgJson(n)
    }

    /** Confirm-sent or dismiss of an unknown message; a dismissed one is refunded. */
    private fun close(m: Msg, status: String): JSONObject {
        checkOpen(m)
        m.status = status; m.resolvedBy = ACCOUNT_NAME; m.resolvedAt = now(); m.finalAt = m.resolvedAt
        if (status == "failed") {
            credits += m.parts
            m.campaignId?.let { campaigns[it] }?.let { it.refunded += m.parts }
        }
        return msgJson(m)
    }

    private fun inJson(i: In): JSONObject {
        val c = norm(i.from)?.let { p -> contacts.values.firstOrNull { it.phone == p } }
        val l = c?.let { lists[it.listId] }
        return JSONObject().put("id", i.id).put("from", i.from).put("received_at", i.receivedAt).put("text", i.text)
            .put("text_purged", false).put("is_stop", i.stop).put("suppressed", i.from in suppressed)
            .put("can_suppress", norm(i.from) != null).put("contact_name", c?.name ?: JSONObject.NULL)
            .put("list_name", l?.name ?: JSONObject.NULL)
            .put("list", l?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
            .put("webhook_state", JSONObject.NULL)
    }

    // ---- device/v1 ----

    private fun deviceRoute(r: Req, d: Device): JSONObject {
        val b = if (r.method != "GET") r.body else null
        return when {
            // The heartbeat ignores its request body and changes nothing; it only echoes the
            // device's stored settings.
            r.on("POST", "device/v1/heartbeat") -> JSONObject().put("ok", true).put("settings", d.settings)
                .put("settings_version", d.settingsVersion).put("server_time", now())
            r.on("GET", "device/v1/settings") -> JSONObject().put("settings", d.settings).put("settings_version", d.settingsVersion)
            r.on("PUT", "device/v1/settings") -> putSettings(d, b!!)
            r.on("GET", "device/v1/app-version") -> appVersion()
            r.on("POST", "device/v1/lease") -> lease(d, b!!)
            r.on("POST", "device/v1/lease/*/accept") -> {
                val ids = ids(r, d, b!!)
                // Only messages of this lease that are still queued are accepted. Every other
                // listed id goes back under revoked: for example, a request for m1 and m2, where
                // m2 was cancelled meanwhile, answers accepted [m1] and revoked [m2].
                val acc = ids.filter { messages[it]?.let { m -> m.leaseId == r.args[0] && m.status == "queued" } == true }
                acc.forEach { messages[it]!!.status = "sending" }
                JSONObject().put("accepted", JSONArray(acc)).put("revoked", JSONArray(ids - acc.toSet()))
            }
            r.on("POST", "device/v1/lease/*/release") -> {
                val rel = ids(r, d, b!!).filter { messages[it]?.let { m -> m.leaseId == r.args[0] && (m.status == "queued" || m.status == "sending") } == true }
                // A released message loses its lease, so the next lease call from any paired
                // device can take it again.
                rel.forEach { messages[it]!!.apply { status = "queued"; leaseId = null } }
                JSONObject().put("released", JSONArray(rel))
            }
            r.on("POST", "device/v1/events") -> events(d, b!!.optJSONArray("events") ?: JSONArray())
            r.on("POST", "device/v1/inbound") -> {
                val items = b!!.optJSONArray("items") ?: JSONArray()
                var stored = 0
                for (k in 0 until items.length()) {
                    val o = items.optJSONObject(k) ?: continue
                    val id = o.optString("device_msg_id")
                    // Duplicates are matched on device_msg_id across all devices, so the same id
                    // sent from two phones is stored once.
                    if (inbound.any { it.deviceMsgId == id }) continue
                    val from = o.optString("from").let { norm(it) ?: it }
                    val stop = isStop(o.optString("body"))
                    // A STOP reply adds the sender to the suppression set only when the number
                    // normalizes; no code here ever removes a number from that set.
                    if (stop && norm(from) != null) suppressed.add(from)
                    inbound.add(In(nextId(), id, from, o.optString("body"), at(o.optString("received_at")), stop))
                    stored++
                }
                JSONObject().put("ok", true).put("stored", stored)
            }
            // The allowlist always uses mode known and hashes the phones of every list's contacts
            // together, each number once.
            r.on("GET", "device/v1/inbound-allowlist") -> JSONObject().put("mode", "known").put("salt", salt)
                .put("hashes", JSONArray(contacts.values.map { it.phone }.distinct().map { sha256((salt + it).toByteArray()) }))
            else -> throw Fail(404, "not_found", "Nincs ilyen végpont.")
        }
    }

    private fun ids(r: Req, d: Device, b: JSONObject): List<String> {
        if (leases[r.args[0]] != d.id) throw Fail(404, "lease_not_found", "Nincs ilyen bérlet.")
        val a = b.optJSONArray("message_ids") ?: JSONArray()
        return (0 until a.length()).map { a.optString(it) }
    }

    private fun lease(d: Device, b: JSONObject): JSONObject {
        val max = b.optInt("max", 10).coerceIn(1, 100)
        val excl = b.optBoolean("exclude_campaigns")
        // Only the queued state, the lease, notBefore and exclude_campaigns filter the messages.
        // The device's stored rate and quiet-hour settings are not applied, and any paired device
        // may take any message. Test sends have the source test, so exclude_campaigns still lets
        // them through.
        val got = messages.values.filter {
            it.status == "queued" && it.leaseId == null && it.notBefore?.isAfter(OffsetDateTime.now()) != true &&
                !(excl && it.source.startsWith("campaign"))
        }.take(max)
        val leaseId = "L" + nextId()
        leases[leaseId] = d.id
        got.forEach { it.leaseId = leaseId }
        return JSONObject().put("lease_id", leaseId).put("messages", JSONArray(got.map {
            JSONObject().put("id", it.id).put("to", it.to).put("body", it.text).put("source", it.source).put("parts", it.parts)
        }))
    }

    private fun events(d: Device, arr: JSONArray): JSONObject {
        var n = 0
        for (k in 0 until arr.length()) {
            val e = arr.optJSONObject(k) ?: continue
            // A repeated upload of one event (same seq, message, event and part) counts once.
            if (!d.seen.add("${e.optLong("seq")}/${e.optString("message_id")}/${e.optString("event")}/${e.optInt("part")}")) continue
            val m = messages[e.optString("message_id")] ?: continue
            val at = at(e.optString("at"))
            val code = if (e.isNull("code")) null else e.optString("code").ifEmpty { null }
            m.events.put(JSONObject().put("event", e.optString("event")).put("part", e.optInt("part"))
                .put("code", code ?: JSONObject.NULL).put("at", at))
            n++
            if (e.optInt("part") != 0 || m.resolvedAt != null) continue
            when (e.optString("event")) {
                "dispatching" -> m.status = "sending"
                "submitted" -> { m.status = "sent"; m.sentAt = at }
                "failed", "delivery_failed" -> { m.status = "failed"; m.errorCode = code; m.finalAt = at }
                "unknown" -> { m.status = "unknown"; m.errorCode = code }
                "delivered" -> { m.status = "delivered"; m.deliveredAt = at; m.finalAt = at }
            }
        }
        return JSONObject().put("ok", true).put("received", n)
    }

    private fun putSettings(d: Device, b: JSONObject): JSONObject {
        val s = JSONObject(d.settings.toString())
        val errs = JSONObject()
        fun num(key: String, min: Int, max: Int) {
            if (!b.has(key)) return
            // A value that is not a number falls back to Int.MIN_VALUE, which fails every range
            // below and so reports the field as invalid.
            val v = b.optInt(key, Int.MIN_VALUE)
            if (v !in min..max) errs.put(key, "$min és $max közötti egész szám lehet.") else s.put(key, v)
        }
        num("rate_per_minute", 1, 60); num("rate_per_hour", 1, 3600); num("jitter_seconds", 0, 300)
        if (b.has("quiet_hours_enabled")) s.put("quiet_hours_enabled", b.optBoolean("quiet_hours_enabled"))
        for (key in listOf("quiet_from", "quiet_to")) if (b.has(key)) {
            val v = b.optString(key)
            if (!Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(v)) errs.put(key, "ÓÓ:PP alakban add meg.") else s.put(key, v)
        }
        // The check runs on the merged settings, so sending rate_per_minute 30 alone against a
        // stored rate_per_hour of 20 fails here under rate_per_hour.
        if (!errs.has("rate_per_hour") && s.optInt("rate_per_hour") < s.optInt("rate_per_minute"))
            errs.put("rate_per_hour", "Nem lehet kevesebb a percenkénti számnál.")
        if (errs.length() > 0) throw Fail(422, "validation_failed", "Érvénytelen beállítások.", errs)
        // The version goes up only when the merged settings really differ, so a PUT that repeats
        // the stored values keeps settings_version as it was.
        if (s.toString() != d.settings.toString()) { d.settings = s; d.settingsVersion++ }
        val warnings = JSONArray()
        if (s.optInt("rate_per_minute") > 20) warnings.put("Percenként 20-nál több SMS-t a szolgáltató letilthat.")
        return JSONObject().put("settings", s).put("settings_version", d.settingsVersion).put("warnings", warnings)
    }

    private fun appVersion(): JSONObject {
        val f = updateFile?.takeIf { it.isFile } ?: return JSONObject().put("available", false)
        val side = File(f.path + ".json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        val m = Regex("-(\\d+)(?:-([^-]+))?\\.apk$").find(f.name)
        // When a side file is present, its version_code wins even when the key is missing, which
        // gives 0. For example, app-42-1.2.apk with no side file gives code 42 and name 1.2, while
        // app-42.apk gives code 42 and name "42".
        val code = side?.optInt("version_code") ?: m?.groupValues?.get(1)?.toInt() ?: 0
        return JSONObject().put("available", true).put("version_code", code)
            .put("version_name", side?.optString("version_name")?.ifEmpty { null } ?: m?.groupValues?.get(2)?.ifEmpty { null } ?: code.toString())
            .put("url", baseUrl + "files/" + URLEncoder.encode(f.name, "UTF-8"))
            .put("sha256", sha256(f.readBytes())).put("min_supported_code", side?.optInt("min_supported_code") ?: 0)
    }

    // ---- helpers ----

    companion object {
        private const val ACCOUNT_NAME = "Próba Fiók"
        private const val SHEET = "CSV"
        private const val CONSENT = "Kijelentem, hogy a listán szereplők hozzájárultak az SMS-ek fogadásához."
        private val TYPES = setOf("text", "number", "date", "bool", "phone")
        private val TRUE = setOf("true", "1", "igen", "yes", "i", "y")
        private val FALSE = setOf("false", "0", "nem", "no", "n")
        private val VAR_RE = Regex("""\{\{\s*([^}]+?)\s*\}\}""")
        private val STOP_WORDS = setOf("STOP", "STOPP", "LEIRATKOZ", "LEIRATKOZAS", "LEIRATKOZOM", "NEM KEREK", "UNSUBSCRIBE")
        private const val GSM7 = "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
            "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"
        private const val GSM7_EXT = "^{}\\[~]|€\u000C"

        /**
         * Timestamps use a space rather than T and an hour-only UTC offset, because the x pattern
         * letter prints +00 for UTC.
         */
        private fun now(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssx").format(OffsetDateTime.now(ZoneOffset.UTC))

        /** An ISO instant from the phone in the server's format; now when unreadable. */
        private fun at(s: String): String = runCatching {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssx").format(Instant.parse(s).atOffset(ZoneOffset.UTC))
        }.getOrElse { now() }

        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /** E.164 form of a Hungarian-style number, or null when invalid (the app's own rules). */
        private fun norm(raw: String): String? {
            val s = raw.trim()
            if (s.isEmpty() || s.length > 40 || !Regex("^\\+?[0-9\\s\\-./()]+$").matches(s)) return null
            val d = s.filter { it.isDigit() }
            val n = when {
                s.startsWith("+") -> "+$d"
                d.startsWith("00") -> "+" + d.substring(2)
                d.startsWith("06") -> "+36" + d.substring(2)
                // Only numbers written with +, 00, 06 or a leading 36 of at least 10 digits are
                // accepted. For example, "06 30 123 4567" becomes +36301234567, while a bare
                // "301234567" gives null.
                d.startsWith("36") && d.length >= 10 -> "+$d"
                else -> return null
            }
            if (!Regex("^\\+[1-9][0-9]{7,14}$").matches(n)) return null
            if (n.startsWith("+36") && !Regex("^(?:(?:20|30|31|50|70)[0-9]{7}|1[0-9]{7}|[2-9][0-9][0-9]{6})$").matches(n.substring(3))) return null
            return n
        }

        private fun isStop(body: String): Boolean {
            val t = Normalizer.normalize(body.trim().uppercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
                .replace(Regex("[^A-Z ]+"), " ").trim().replace(Regex("\\s+"), " ")
            return t in STOP_WORDS
        }

        /** GSM-7 or UCS-2, and the part count, as the phone will split the text. */
        private fun smsParts(text: String): Pair<Boolean, Int> {
            var units = 0
            for (ch in text) {
                // The first character outside both GSM tables switches the whole text to UCS-2,
                // counted in UTF-16 chars: 71 chars give (71 + 66) / 67 = 2 parts. In GSM-7, 307
                // units give (307 + 152) / 153 = 3 parts.
                units += when { ch in GSM7 -> 1; ch in GSM7_EXT -> 2; else -> return false to if (text.length <= 70) 1 else (text.length + 66) / 67 }
            }
            return true to if (units <= 160) 1 else (units + 152) / 153
        }

        private fun slug(s: String) = Normalizer.normalize(s.trim().lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), "_").trim('_').ifEmpty { "mezo" }

        private fun letter(i: Int): String = (if (i >= 26) letter(i / 26 - 1) else "") + ('A' + i % 26)

        private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
            outer@ for (i in from..hay.size - needle.size) {
                for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }

        /** UTF-8 (BOM dropped) or, when that fails, Windows-1250 as Hungarian Excel saves it. */
        private fun decode(b: ByteArray): String = try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString().removePrefix("\uFEFF")
        } catch (_: CharacterCodingException) {
            String(b, Charset.forName("windows-1250"))
        }

        /** Each sheet of an .xlsx or .xls file by name, in order, each cell as Excel shows it (formulas by value). */
        private fun excel(b: ByteArray): Map<String, List<List<String>>> = try {
            WorkbookFactory.create(ByteArrayInputStream(b)).use { wb ->
                val fmt = DataFormatter()
                val eval = wb.creationHelper.createFormulaEvaluator()
                wb.associate { sheet ->
                    sheet.sheetName to (0..sheet.lastRowNum).map { i ->
                        val row = sheet.getRow(i) ?: return@map emptyList()
                        (0 until row.lastCellNum.coerceAtLeast(0)).map { fmt.formatCellValue(row.getCell(it), eval) }
                    }
                }.ifEmpty { error("no sheet") }
            }
        } catch (_: Exception) {
            throw Fail(422, "unreadable_file", "A fájl nem olvasható.")
        }

        /** CSV with the separator (; , or tab) most frequent in the first line; quotes per RFC 4180. */
        private fun csv(text: String): List<List<String>> {
            val first = text.substringBefore('\n')
            // When the first line holds none of the separators, maxBy keeps the first one with the
            // highest count, which is ';'.
            val sep = listOf(';', ',', '\t').maxBy { c -> first.count { it == c } }
            val rows = ArrayList<List<String>>()
            var row = ArrayList<String>(); val cell = StringBuilder(); var quoted = false; var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                    c == '"' -> quoted = !quoted
                    quoted -> cell.append(c)
                    c == sep -> { row.add(cell.toString()); cell.clear() }
                    c == '\n' -> { row.add(cell.toString().trimEnd('\r')); cell.clear(); rows.add(row); row = ArrayList() }
                    else -> cell.append(c)
                }
                i++
            }
            if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString().trimEnd('\r')); rows.add(row) }
            return rows
        }
    }
}
