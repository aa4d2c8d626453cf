/*
 * Drives the campaigns tab through the outcome of one campaign test message whose result is
 * unknown. Setup works through the signed-in account: it creates a list, a contact and a campaign,
 * then test-sends to that contact. It then acts as the paired phone: it leases and accepts the
 * message, writes the matching rows into the phone's journal and uploads an unknown event for part
 * 0. Each test opens the message screen, directly or through the banner, makes one decision, and
 * checks the screen and the server's record of the message through server().
 */
package hu.elreno.app.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.message
import hu.elreno.app.campaigns.saveCampaign
import hu.elreno.app.campaigns.testCampaign
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.gateway.freshJournal
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Journal
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import hu.elreno.app.ui.campaigns.CampaignsTab
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The unknown-outcome screens against the stand-in: each test makes one campaign test message
 * whose outcome this phone reported as unknown (through the app's device calls and journal), then
 * decides it in the campaigns tab as a user does.
 */
@RunWith(RobolectricTestRunner::class)
class UnknownScreensTest : ScreenTest() {
    @get:Rule override val rule = createComposeRule()
    private lateinit var m: ContactsModel
    private lateinit var cm: CampaignsModel
    /**
     * The nanoTime suffix makes the name unique, so await(name) and click(name) match this test's
     * contact and no other.
     */
    private val name = "Kiss Anna ${System.nanoTime()}"
    /**
     * Builds +3630 followed by seven digits, from 1000000 up to 9999998; a random value of 0.5
     * gives +36305499999. StandIn's norm accepts this form because 30 is followed by exactly seven
     * digits.
     */
    private val phone = "+3630" + (1000000 + (Math.random() * 8999999).toInt())
    /**
     * Set once in setup and read by openMessage and server(), so every test decides the same
     * message.
     */
    private lateinit var id: String

    /** The fixed part of a text whose argument the test does not know. */
    private fun fixed(id: Int) = s(id, "").trim()

    @Before
    fun unknownMessage() {
        // The returned model supplies the account API (m.api). The device token that the
        // phone-side calls below read from SecureStore comes from the pairing done here.
        m = TestHost.signInAndPair()
        cm = CampaignsModel.get(m)
        val journal = freshJournal(TestHost.context)
        // StandIn starts with zero credits and charges one credit per SMS part. The one-part text
        // "Szia!" uses one credit for the test send, and the second credit pays for the resend in
        // resendQueuesANewMessage.
        TestHost.server.giveCredits(2)
        runBlocking {
            val list = m.api.createList("Lista ${System.nanoTime()}")
            val c = m.api.createContact(list.id, phone, name, emptyMap())
            val camp = m.api.saveCampaign(null, "Akció", list.id, null, "Szia!", null)
            // The test send answers with the queued message under "message"; its id is what the
            // phone leases and what every screen looks up.
            id = m.api.testCampaign(camp.id, phone, c.id).getJSONObject("message").getString("id")
            // This phone leases it, sends it, and gets no clear result for its one part.
            val device = ApiClient(Prefs(TestHost.context).baseUrl)
            val token = SecureStore(TestHost.context).get("device_token")!!
            // The lease id returned here must be cited by accept. StandIn answers 404
            // lease_not_found when the lease belongs to another device.
            val lease = device.lease(token, 100, 0).getString("lease_id")
            // On StandIn, accept moves the message from queued to sending, but only when it was
            // leased under this same lease id.
            device.accept(token, lease, listOf(id))
            // These journal steps give the phone's own record of the message the same history the
            // server receives. The message is leased, then accepted, then dispatching its one
            // part. Finally it is recorded as neither sent nor a definite failure, with the same
            // code sent_rc_1.
            journal.insertLeased(lease, id, phone, "Szia!")
            journal.setState(id, Journal.ACCEPTED)
            journal.markDispatching(id, 1)
            journal.recordSent(id, 1, ok = false, definiteFail = false, code = "sent_rc_1")
            // StandIn changes a message's status only on part 0 events. This unknown event sets
            // the status to unknown and the error code to sent_rc_1. seq 1 with the message, event
            // and part form the key that makes a repeated upload count once.
            device.events(token, JSONArray().put(JSONObject().put("seq", 1).put("message_id", id)
                .put("event", "unknown").put("part", 0).put("code", "sent_rc_1").put("at", Instant.now().toString())))
        }
    }

    /**
     * Requiring a click action skips plain text nodes that happen to show the same words as the
     * button or row.
     */
    private fun click(text: String, substring: Boolean = false) =
        rule.onNode(hasText(text, substring) and hasClickAction()).performClick()

    /** Opens the message screen of [id] and waits until it has loaded. */
    private fun openMessage() {
        // The route is pushed before setContent, so the tab opens straight on this message's
        // screen.
        cm.push(CRoute.Message(id))
        rule.setContent { CampaignsTab(cm) {} }
        await(s(R.string.unknown_one_title))
    }

    /**
     * Reads the message fresh from the server, so each assertion sees the stored status, resent_as
     * and resend_of after the user's action.
     */
    private fun server() = runBlocking { m.api.message(id) }

    @Test
    fun bannerAndListLeadToTheUnknownMessage() {
        rule.setContent { CampaignsTab(cm) {} }
        // The banner text has an argument the test does not know, so only its fixed part is
        // matched as a substring.
        await(fixed(R.string.unknown_banner), substring = true)
        click(fixed(R.string.unknown_banner), substring = true)
        await(name)
        rule.onNodeWithText(s(R.string.unknown_chip_open)).assertExists()
        click(name)
        await(s(R.string.unknown_one_title))
        rule.onNodeWithText("Szia!").assertExists()
        // Expects the event code sent_rc_1 from setup to appear as this reason text with the
        // argument 1.
        rule.onNodeWithText(s(R.string.reason_sent_rc, "1")).assertExists()
        rule.onNodeWithText(s(R.string.unknown_parts_unclear, "1", "1")).assertExists()
    }

    @Test
    fun resendQueuesANewMessage() {
        openMessage()
        tap(s(R.string.unknown_resend))
        click(s(R.string.unknown_resend_yes))
        await(s(R.string.unknown_already_resent))
        // StandIn links both messages on a resend: the original's resent_as names the new one, and
        // the new one's resend_of names the original.
        assertEquals(id, runBlocking { m.api.message(server().resentAs!!) }.resendOf)
    }

    @Test
    fun confirmSentClosesItAsSent() {
        openMessage()
        // The button shows its label in upper case, so the text is upper-cased with Hungarian
        // casing before it is matched.
        tap(s(R.string.unknown_confirm_sent).uppercase(java.util.Locale.forLanguageTag("hu-HU")))
        click(s(R.string.unknown_confirm_sent_yes))
        await(fixed(R.string.unknown_step_confirmed), substring = true)
        // Confirm-sent closes the message with status sent and records who resolved it and when.
        assertEquals("sent", server().status)
    }

    @Test
    fun dismissClosesItAsFailed() {
        openMessage()
        tap(s(R.string.unknown_dismiss).uppercase(java.util.Locale.forLanguageTag("hu-HU")))
        click(s(R.string.unknown_dismiss_yes))
        await(fixed(R.string.unknown_step_dismissed), substring = true)
        // Dismiss closes the message as failed; StandIn also refunds its parts to the credits.
        assertEquals("failed", server().status)
    }

    @Test
    fun refusedResendShowsWhy() {
        openMessage()
        // The recipient unsubscribes while the screen is open.
        runBlocking { m.api.addSuppressions(listOf(phone)) }
        tap(s(R.string.unknown_resend))
        click(s(R.string.unknown_resend_yes))
        await(s(R.string.unknown_err_suppressed))
        // The refused resend queued nothing, so the original still has no resent_as.
        assertEquals(null, server().resentAs)
    }
}
