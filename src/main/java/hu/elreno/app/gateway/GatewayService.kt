package hu.elreno.app.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import hu.elreno.app.BuildConfig
import hu.elreno.app.R
import hu.elreno.app.net.ApiClient
import hu.elreno.app.net.ApiException
import hu.elreno.app.store.Journal
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The gateway: a foreground service that reports the journal's events and inbound SMS, keeps
 * the device's settings and inbound allow-list current, and sends the messages the server leases
 * to it from the bound SIM, within quiet hours and the per-minute and per-hour rates.
 *
 * Runs [cycle] over and over; between two cycles it waits for a [poke] or the time the cycle
 * asked for.
 */
class GatewayService : Service() {

    companion object {
        /** Wake-ups for the loop; conflated, so many pokes in a row wake it once. */
        val pokes = Channel<Unit>(Channel.CONFLATED)

        /** The status line the service shows; null while the service is not running. */
        val state = MutableStateFlow<String?>(null)

        /** Wakes the loop, e.g. after a result or an inbound SMS was journaled. */
        fun poke(context: Context) {
            pokes.trySend(Unit)
        }

        private const val NOTIFICATION_ID = 1
        private const val BATCH = 100
        /** Seconds the server may hold a lease call; stays under ApiClient's 40 s read timeout. */
        private const val LEASE_WAIT_S = 25
        /** How long a SENT result is waited for before the message is given up as unknown. */
        private const val SENT_TIMEOUT_MS = 2L * 60 * 1000
        private const val BEAT_EVERY_MS = 60L * 1000
        private const val IDLE_MS = 5L * 1000
        private const val RETRY_MS = 15L * 1000
        private const val MAX_RETRY_MS = 5L * 60 * 1000
        private const val HOUR_MS = 60L * 60 * 1000
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private val prefs by lazy { Prefs(this) }
    private val journal by lazy { Journal.get(this) }

    /** Hand-off times of the last hour, oldest first, for the per-hour cap. */
    private val sentTimes = ArrayDeque<Long>()
    private var nextSendAt = 0L
    private var beatAt = 0L
    private var blocked = false
    private var retry = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(
            NOTIFICATION_ID,
            gatewayNotification(this, getString(R.string.gw_notif_running)).setOngoing(true).build(),
        )
        // A second start while the loop runs changes nothing; after the loop ended (revoked, not
        // paired) it starts it again.
        if (loop?.isActive != true) loop = scope.launch {
            show(R.string.gw_starting)
            while (true) {
                val wait = cycle() ?: break
                withTimeoutOrNull(wait) { receivePoke() }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Under the lock that show() and send() take: a pass still running writes no status and
        // hands no SMS to the radio after this.
        synchronized(this) {
            scope.cancel()
            state.value = null
        }
        super.onDestroy()
    }

    /**
     * One pass of the gateway's work. Returns how long to wait (ms, woken early by a poke)
     * before the next pass, or null when the gateway must stop: not paired, or the server
     * refused the device token (401/403). Offline and server errors back off and retry.
     */
    internal suspend fun cycle(): Long? = try {
        work().also { retry = 0 }
    } catch (e: ApiException) {
        if (e.http == 401 || e.http == 403) {
            show(R.string.gw_revoked)
            null
        } else {
            show(R.string.gw_server_error)
            backOff(e.retryAfterSeconds)
        }
    } catch (e: IOException) {
        show(R.string.gw_offline)
        backOff(null)
    }

    private suspend fun work(): Long? {
        val token = SecureStore(this).get("device_token")
        val subId = prefs.boundSubscriptionId
        if (token == null || subId < 0) {
            show(R.string.gw_not_paired)
            return null
        }
        val api = ApiClient(prefs.baseUrl)
        report(api, token)
        if (System.currentTimeMillis() - beatAt >= BEAT_EVERY_MS) {
            beat(api, token)
            beatAt = System.currentTimeMillis()
        }
        AppUpdate.check(api, token, prefs)
        recover(api, token)

        // Nothing is leased or sent below; results and inbound SMS are still reported.
        if (AppUpdate.unsupported(prefs)) {
            show(R.string.update_required)
            return BEAT_EVERY_MS
        }
        if (blocked) {
            show(R.string.gw_blocked)
            return BEAT_EVERY_MS
        }
        val now = System.currentTimeMillis()
        while (sentTimes.isNotEmpty() && sentTimes.first() <= now - HOUR_MS) sentTimes.removeFirst()
        val hourLeft = prefs.ratePerHour - sentTimes.size
        if (hourLeft <= 0) {
            show(R.string.gw_hour_cap, prefs.ratePerHour)
            return sentTimes.first() + HOUR_MS - now
        }
        if (now < nextSendAt) {
            show(R.string.gw_waiting_rate, ((nextSendAt - now + 999) / 1000).toInt())
            return nextSendAt - now
        }

        // In quiet hours campaign messages are neither leased nor sent; others still are.
        val quiet = QuietHours.active(prefs)
        show(if (quiet) R.string.gw_quiet else R.string.gw_ready)
        var ready = journal.messagesIn(Journal.ACCEPTED).filterNot { quiet && it.isCampaign }
        if (ready.isEmpty()) {
            lease(api, token, minOf(prefs.ratePerMinute, hourLeft), quiet)
            ready = journal.messagesIn(Journal.ACCEPTED).filterNot { quiet && it.isCampaign }
        }
        val msg = ready.firstOrNull() ?: return IDLE_MS

        // One message per pass: the next one waits out the per-minute spacing plus jitter.
        send(msg, subId)
        val sentAt = System.currentTimeMillis()
        sentTimes.addLast(sentAt)
        nextSendAt = sentAt + 60_000L / prefs.ratePerMinute + Random.nextLong(prefs.jitterSeconds * 1000L + 1)
        return 0
    }

    /** Uploads the journaled events, then the inbound SMS, deleting each batch once accepted. */
    private suspend fun report(api: ApiClient, token: String) {
        while (true) {
            val (ids, events) = journal.pendingEvents(BATCH)
            if (ids.isEmpty()) break
            api.events(token, events)
            journal.deleteEvents(ids)
        }
        while (true) {
            val (ids, items) = journal.pendingInbound(BATCH)
            if (ids.isEmpty()) break
            api.inbound(token, items)
            journal.deleteInbound(ids)
        }
    }

    /**
     * Heartbeat: the answer's `settings` (with `settings_version`) replace the stored ones and a
     * `send_blocked` object stops sending. Then the inbound allow-list (mode, salt, hashes).
     */
    private suspend fun beat(api: ApiClient, token: String) {
        val hb = api.heartbeat(token, JSONObject()
            .put("app_version_code", BuildConfig.VERSION_CODE).put("settings_version", prefs.settingsVersion))
        applyDeviceSettings(prefs, hb.optJSONObject("settings"))
        prefs.settingsVersion = hb.optInt("settings_version", prefs.settingsVersion)
        blocked = hb.optJSONObject("send_blocked") != null

        val allow = api.inboundAllowlist(token)
        prefs.inboundMode = allow.optString("mode", prefs.inboundMode)
        prefs.inboundSalt = allow.optString("salt", prefs.inboundSalt)
        val hashes = allow.optJSONArray("hashes") ?: JSONArray()
        journal.replaceAllowHashes(List(hashes.length()) { hashes.getString(it) })
    }

    /**
     * Rows a former pass left behind: leased but never accepted -> released back to the server;
     * dispatching with no result for longer than the SENT timeout -> unknown. Accepted rows are
     * simply sent by [work].
     */
    private suspend fun recover(api: ApiClient, token: String) {
        for ((leaseId, msgs) in journal.messagesIn(Journal.LEASED).groupBy { it.leaseId }) {
            try {
                api.release(token, leaseId, msgs.map { it.id })
            } catch (e: ApiException) {
                // A lease the server no longer knows is released all the same.
                if (e.http !in 400..499 || e.http == 401 || e.http == 403) throw e
            }
            for (m in msgs) journal.setState(m.id, Journal.RELEASED)
        }
        val stale = System.currentTimeMillis() - SENT_TIMEOUT_MS
        for (m in journal.messagesIn(Journal.DISPATCHING)) {
            if (m.updatedAt < stale) journal.markUnknown(m.id, "no_sent_result")
        }
    }

    /**
     * Leases up to [max] messages and accepts them. The answer is `{lease_id, messages: [{id, to,
     * body, source}]}`; the accept answer lists the `accepted` ids, the others were revoked.
     * Messages this phone already holds in another state are left as they are.
     */
    private suspend fun lease(api: ApiClient, token: String, max: Int, quiet: Boolean) {
        val r = api.lease(token, max, LEASE_WAIT_S, excludeCampaigns = quiet)
        val leaseId = r.optString("lease_id")
        val items = r.optJSONArray("messages") ?: return
        val ids = ArrayList<String>()
        for (i in 0 until items.length()) {
            val m = items.getJSONObject(i)
            val id = m.getString("id")
            journal.insertLeased(leaseId, id, m.getString("to"), m.getString("body"),
                m.optString("source").ifEmpty { null })
            if (journal.state(id) == Journal.LEASED) ids += id
        }
        if (ids.isEmpty()) return
        val accepted = api.accept(token, leaseId, ids).optJSONArray("accepted") ?: JSONArray()
        val ok = List(accepted.length()) { accepted.getString(it) }.toSet()
        for (id in ids) journal.setState(id, if (id in ok) Journal.ACCEPTED else Journal.REVOKED)
    }

    /**
     * Hands [msg] to the SIM and waits for its SENT results (SmsResultReceiver journals them and
     * pokes). No result in time -> unknown `no_sent_result`; SmsManager throwing -> unknown
     * `send_exception`.
     */
    private suspend fun send(msg: Journal.Msg, subId: Int) {
        val parts = SmsSender.partsOf(this, subId, msg.body.orEmpty())
        synchronized(this) {
            if (!scope.isActive || !journal.markDispatching(msg.id, parts.size)) return
            try {
                SmsSender.send(this, subId, msg, parts)
            } catch (e: Exception) {
                journal.markUnknown(msg.id, "send_exception")
                return
            }
        }
        withTimeoutOrNull(SENT_TIMEOUT_MS) {
            while (journal.state(msg.id) == Journal.DISPATCHING) receivePoke()
        } ?: journal.markUnknown(msg.id, "no_sent_result")
    }

    /** Doubling back-off from RETRY_MS up to MAX_RETRY_MS, unless the server said how long. */
    private fun backOff(retryAfterSeconds: Int?): Long {
        retry = (retry * 2).coerceIn(RETRY_MS, MAX_RETRY_MS)
        return retryAfterSeconds?.let { it * 1000L } ?: retry
    }

    private fun show(res: Int, vararg args: Any) = synchronized(this) {
        if (scope.isActive) state.value = getString(res, *args)
    }
}

/** A notification on the gateway's channel (created here when missing). */
internal fun gatewayNotification(context: Context, text: String): Notification.Builder {
    val nm = context.getSystemService(NotificationManager::class.java)!!
    nm.createNotificationChannel(
        NotificationChannel("gateway", context.getString(R.string.gw_channel), NotificationManager.IMPORTANCE_LOW)
    )
    return Notification.Builder(context, "gateway")
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(text)
}
