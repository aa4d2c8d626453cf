package hu.elreno.app.gateway

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import hu.elreno.app.R
import hu.elreno.app.campaigns.message
import hu.elreno.app.campaigns.messages
import hu.elreno.app.campaigns.saveCampaign
import hu.elreno.app.campaigns.startCampaign
import hu.elreno.app.campaigns.testCampaign
import hu.elreno.app.contacts.ContactsApi
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Journal
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import hu.elreno.stub.StandIn
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager

/**
 * The gateway's jobs against the stand-in server: leased messages go out through SmsManager and
 * their results come back to the server; inbound SMS are filtered and uploaded; quiet hours and
 * a revoked device stop sending. Each test drives [GatewayService.cycle] itself.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = Prefs(ctx)
    private lateinit var server: StandIn
    private lateinit var user: ContactsApi
    private lateinit var deviceToken: String
    private lateinit var svc: GatewayService

    @Before
    fun pairWithStandIn() = runBlocking {
        // The journal is one process-wide instance, so without this reset rows from an earlier
        // test would change the state and count checks.
        freshJournal(ctx)
        server = StandIn().start()
        prefs.baseUrl = server.baseUrl
        val api = ApiClient(prefs.baseUrl)
        val userToken = api.login(server.email, server.password, "Robolectric").getString("token")
        deviceToken = api.pairWithUserToken(userToken, JSONObject().put("name", "Robolectric"))
            .getString("device_token")
        SecureStore(ctx).put("device_token", deviceToken)
        prefs.boundSubscriptionId = SUB
        user = ContactsApi(api) { userToken }
        // Quiet hours are switched off on the server at the start, so only the test that turns
        // them on has sends held.
        quietHours(false)
        server.giveCredits(20)
        svc = Robolectric.buildService(GatewayService::class.java).create().get()
    }

    @After
    fun stop() = server.stop()

    private fun quietHours(on: Boolean) = runBlocking {
        // A window from an hour ago to an hour ahead, in the gateway's (Budapest) time.
        val now = ZonedDateTime.now(ZoneId.of("Europe/Budapest"))
        // The window's ends are sent as HH:mm strings, the same form the quiet-hour prefs take in
        // the rules test.
        val f = DateTimeFormatter.ofPattern("HH:mm")
        ApiClient(prefs.baseUrl).putDeviceSettings(deviceToken, JSONObject().put("quiet_hours_enabled", on)
            .put("quiet_from", now.minusHours(1).format(f)).put("quiet_to", now.plusHours(1).format(f)))
    }

    /** A campaign on a one-contact list; its test send queues one (non-campaign) message. */
    private fun campaign(text: String): Long = runBlocking {
        val list = user.createList("Teszt")
        user.createContact(list.id, KNOWN, "Kiss Anna", emptyMap())
        user.saveCampaign(null, "Akció", list.id, null, text, null).id
    }

    private fun testSend(campaignId: Long): String = runBlocking {
        user.testCampaign(campaignId, KNOWN, null).getJSONObject("message").getString("id")
    }

    /**
     * The shadow is taken from the SmsManager for SUB, the subscription the device was bound to,
     * so its last-sent params come from the service's sends.
     */
    private fun sms(): ShadowSmsManager = shadowOf(SmsSender.smsManagerFor(svc, SUB))

    /**
     * Runs one cycle; when it hands an SMS over, answers each part's SENT intent with [sentCodes]
     * (as the radio would) so the cycle can finish.
     */
    private fun cycle(vararg sentCodes: Int): Long? {
        // cycle runs off the test thread because it waits for SENT results that this thread has to
        // fire; awaiting it here first would never finish.
        val run = GlobalScope.async(Dispatchers.IO) { svc.cycle() }
        if (sentCodes.isNotEmpty()) {
            // Polls every 20 ms for up to 20 seconds until the service hands a multipart message
            // to the shadow; after the wait the params are read without a null check.
            val end = System.currentTimeMillis() + 20_000
            while (sms().lastSentMultipartTextMessageParams == null && System.currentTimeMillis() < end) Thread.sleep(20)
            // Each part's PendingIntent gets the code at its own index, so at least as many codes
            // as parts must be passed.
            sms().lastSentMultipartTextMessageParams.sentIntents.forEachIndexed { i, pi ->
                pi.send(ctx, sentCodes[i], null)
            }
            // The PendingIntents are delivered through the main looper, so idling it runs the
            // receivers before the cycle's result is awaited.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return runBlocking { run.await() }
    }

    private fun delivered() {
        // Every part's delivery intent carries the same status-report PDU in 3gpp format, so every
        // part reports delivered.
        sms().lastSentMultipartTextMessageParams.deliveryIntents.forEach {
            it.send(ctx, 0, Intent().putExtra("pdu", statusReport).putExtra("format", "3gpp"))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun leasedMessageIsSentAndItsSentAndDeliveredResultsReachTheServer() {
        val campaignId = campaign("Szia {{név}}!")
        val id = testSend(campaignId)
        // A cycle that sent a message returns 0. The single part is the text with the placeholder
        // filled from the contact's name, and the journal holds SUBMITTED once the SENT result is
        // in.
        assertEquals(0L, cycle(Activity.RESULT_OK))
        val sent = sms().lastSentMultipartTextMessageParams
        assertEquals(KNOWN, sent.destinationAddress)
        assertEquals(listOf("Szia Kiss Anna!"), sent.parts)
        assertEquals(Journal.SUBMITTED, Journal.get(ctx).state(id))

        delivered()
        // This second cycle carries the delivery result to the server, which then reports
        // delivered with a sent time.
        cycle()
        val m = runBlocking { user.message(id) }
        assertEquals("delivered", m.status)
        assertNotNull(m.sentAt)

        // A pass still running after its service is destroyed shows no status and sends nothing.
        val next = testSend(campaignId)
        svc = Robolectric.buildService(GatewayService::class.java).create().destroy().get()
        cycle()
        assertNull(GatewayService.state.value)
        assertEquals(Journal.ACCEPTED, Journal.get(ctx).state(next))
    }

    @Test
    fun multipartMessageWithOneFailedPartEndsUnknownOnTheServer() {
        // 200 characters are too long for one part and are split into two, as the size check below
        // confirms.
        val id = testSend(campaign("a".repeat(200)))
        // One part succeeding and one failing makes the server show unknown, not failed;
        // JournalTest shows that all parts failing gives failed.
        cycle(Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals(2, sms().lastSentMultipartTextMessageParams.parts.size)
        cycle()
        val m = runBlocking { user.message(id) }
        assertEquals("unknown", m.status)
        assertEquals("sent_rc_1", m.errorCode)
    }

    @Test
    fun quietHoursHoldCampaignMessagesBackButNotOthers() {
        quietHours(true)
        val campaignId = campaign("Akció!")
        // Starting the campaign queues campaign messages, while the test send made after it is not
        // a campaign message, so only the test send gets through during quiet hours.
        runBlocking { user.startCampaign(campaignId, false) }
        val test = testSend(campaignId)
        // A SENT code is still needed because the non-campaign test send is dispatched despite the
        // quiet window; the state then shows the quiet message.
        cycle(Activity.RESULT_OK)
        assertEquals(ctx.getString(R.string.gw_quiet), GatewayService.state.value)
        cycle()
        assertEquals("sent", runBlocking { user.message(test) }.status)
        val held = runBlocking { user.messages(null, campaignId.toString(), null).data }.single()
        assertEquals("queued", held.status)
    }

    @Test
    fun inboundSmsFromKnownSendersAndStopRepliesAreUploadedOthersDropped() {
        campaign("x") // the list's contact KNOWN is on the allow-list
        cycle()
        receive(KNOWN, "Köszönöm")
        receive(STRANGER, "Hello")
        receive(STRANGER, "STOP")
        // Of the three messages two are kept, the known sender's reply and the stranger's STOP,
        // while the stranger's plain greeting is dropped.
        assertEquals(2, Journal.get(ctx).pendingInboundCount())
        cycle()
        // The next cycle uploads both kept messages, leaving nothing pending and both texts on the
        // server.
        assertEquals(0, Journal.get(ctx).pendingInboundCount())
        val rows = runBlocking { user.raw("GET", "inbound").getJSONArray("data") }
        assertEquals(setOf("Köszönöm", "STOP"), (0 until rows.length()).map { rows.getJSONObject(it).getString("text") }.toSet())
    }

    @Test
    fun revokedDeviceStopsTheLoopAndAnOfflineServerIsRetried() {
        server.revokeDevices()
        // After revocation cycle returns null, the value that ends the loop.
        assertNull(cycle())
        assertEquals(ctx.getString(R.string.gw_revoked), GatewayService.state.value)
        server.stop()
        // With the server gone cycle returns 15_000 instead of null, so the loop keeps running and
        // tries again.
        assertEquals(15_000L, cycle())
        assertEquals(ctx.getString(R.string.gw_offline), GatewayService.state.value)
    }

    private fun receive(from: String, text: String) {
        // SMS-DELIVER: no SMSC, international sender, UCS-2 text.
        val ud = text.toByteArray(Charsets.UTF_16BE)
        // The header is joined as hex text and turned into bytes, then the length and text bytes
        // are appended raw. semi swaps the sender's digits in pairs: for 12345, padding gives
        // 12345F and swapping each pair gives 2143F5.
        val pdu = hex("00" + "04" + "0B91" + semi(from.removePrefix("+")) + "00" + "08" + TS) + byteArrayOf(ud.size.toByte()) + ud
        InboundSmsReceiver().onReceive(ctx, Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
    }

    private companion object {
        /**
         * SUB is the subscription both bound in prefs and used to pick the shadowed SmsManager.
         */
        const val SUB = 1
        /**
         * KNOWN is the one contact on every campaign list here, so messages from it are kept;
         * STRANGER is on no list.
         */
        const val KNOWN = "+36301234567"
        const val STRANGER = "+36209876543"
        /** A timestamp (2026-12-16 20:00:00 UTC) in PDU semi-octets. */
        const val TS = "62216102000000"

        /** Phone digits as swapped semi-octets, padded with F. */
        fun semi(d: String): String = (if (d.length % 2 == 1) d + "F" else d).chunked(2).joinToString("") { it.reversed() }

        /**
         * Each pair of hex digits becomes one byte.
         */
        fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** An SMS-STATUS-REPORT PDU for KNOWN with status 0 (delivered). */
        val statusReport = hex("0006" + "2A" + "0B91" + semi("36301234567") + TS + TS + "00")
    }
}
