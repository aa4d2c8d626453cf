/*
 * Drives the campaigns tab as a user would and checks each outcome against the server's campaign
 * list. The @Before signs in, gives the shared server 100 credits, and creates a fresh list with a
 * text field Város and one contact from Győr. Each test then makes its own draft through the api
 * where it needs one. It reaches the list, the editor or the preview through the helpers at the
 * bottom and reads the result back with server(). Campaign names carry System.nanoTime(), so a
 * lookup by name or id finds only this test's campaign, even though the server is shared.
 */
package hu.elreno.app.campaigns

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.contacts.ContactList
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.FieldType
import hu.elreno.app.ui.campaigns.CampaignsTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The campaign screens against the stand-in, with credits: each test makes a fresh list (one
 * contact, Kiss Anna from Győr) and acts in the campaigns tab as a user does; the outcome is read
 * back from the server through the app's api.
 */
@RunWith(RobolectricTestRunner::class)
class CampaignScreensTest : ScreenTest() {
    @get:Rule override val rule = createComposeRule()
    private lateinit var m: ContactsModel
    private lateinit var list: ContactList
    private lateinit var city: String

    @Before
    fun makeList() {
        m = TestHost.signIn()
        // With credits on the server, starting and scheduling reach a running or scheduled status
        // instead of the no-credit screen.
        TestHost.server.giveCredits(100)
        runBlocking {
            list = m.api.createList("Lista ${System.nanoTime()}")
            // Only the generated key is kept, because contact values are keyed by it, while
            // templates name the field by its label {{Város}}.
            city = m.api.addField(list.id, "Város", FieldType.TEXT).key
            // phone() gives a random number on each call, and the city value is stored under the
            // field's key.
            m.api.createContact(list.id, phone(), "Kiss Anna", mapOf(city to "Győr"))
        }
    }

    @Test
    fun listShowsTheCampaignAndOpensADraftInTheEditor() {
        val c = draft("Szia {{Név}}!")
        show()
        await(c.name)
        // Both texts on one node: the campaign's row shows its name together with the draft
        // status.
        rule.onNode(hasText(c.name) and hasText(s(R.string.cstatus_draft))).assertExists()
        rule.onNode(hasText(c.name) and hasClickAction()).performClick()
        await(s(R.string.campaign_edit))
        // The template text itself is looked up, which shows that the saved template was loaded
        // into the editor.
        input("Szia {{Név}}!").assertExists()
    }

    @Test
    fun newDraftIsSavedWithItsAudienceTemplateAndLength() {
        show()
        await(s(R.string.campaigns_title))
        // The new-campaign action has no text and is found by its content description.
        rule.onNode(hasContentDescription(s(R.string.campaign_new))).performClick()
        await(s(R.string.campaign_recipients))
        // Pick this test's list in the audience picker ("name · count"; the last match is the menu
        // item), once every list's segments are in: a later change in the number of audiences
        // resets the pick. (waitForIdle runs the main looper, where the loads finish.)
        rule.waitUntil(10_000) { rule.waitForIdle(); m.lists?.all { it.id in m.segments } == true }
        // Opens the audience picker, whose current value is shown as "name · count".
        rule.onAllNodes(hasText(" · ", substring = true) and hasClickAction()).onFirst().performClick()
        rule.onAllNodes(hasText(list.name, substring = true) and hasClickAction()).onLast().tap()
        // The chip tapped below appends {{Város}} after this trailing space, which gives the
        // template asserted at the end.
        input(s(R.string.campaign_message_hint)).performTextInput("Szia {{Név}}! ")
        // The field chips follow the picked list once its fields are loaded.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("{{Város}}") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("{{Város}}") and hasClickAction()).tap()
        // Counted on the text for the sample contact: "Szia Kiss Anna! Győr", and "ő" makes it Unicode.
        await(s(R.string.campaign_len_ucs, 20))
        // 20 units is within one UCS-2 part, so the count is one part.
        rule.onNode(hasText(s(R.string.campaign_parts, 1))).assertExists()
        val name = "Új ${System.nanoTime()}"
        input(s(R.string.campaign_name)).performScrollTo().performTextClearance()
        input(s(R.string.campaign_name)).performTextInput(name)
        // Opening the preview saves the draft, so the server is read only after the preview title
        // shows.
        enabled(s(R.string.campaign_preview)).tap()
        await(s(R.string.campaign_preview_title))
        // single fails unless exactly one campaign has this name, and the nanoTime suffix makes
        // the name this test's own.
        val saved = server().single { it.name == name }
        assertEquals("Szia {{Név}}! {{Város}}", saved.template)
        assertEquals(list.id, saved.listId)
        assertEquals("draft", saved.status)
    }

    @Test
    fun editedDraftIsSaved() {
        val c = draft("Régi szöveg")
        openFromList(c)
        await(s(R.string.campaign_edit))
        input("Régi szöveg").performTextClearance()
        input(s(R.string.campaign_message_hint)).performTextInput("Új szöveg")
        enabled(s(R.string.campaign_preview)).tap()
        await(s(R.string.campaign_preview_title))
        assertEquals("Új szöveg", server().single { it.id == c.id }.template)
    }

    @Test
    fun draftIsDeleted() {
        val c = draft("Törlendő")
        openFromList(c)
        rule.onNode(hasContentDescription(s(R.string.delete))).performClick()
        // The second delete is the confirmation button inside the dialog.
        dialogButton(s(R.string.delete)).performClick()
        await(s(R.string.campaigns_title))
        // Polled, because the server may not have dropped the campaign yet when the list title
        // appears.
        rule.waitUntil(10_000) { server().none { it.id == c.id } }
    }

    @Test
    fun previewShowsTheSampleUnknownVariablesAndCost() {
        openPreview(draft("Szia {{Név}}, {{Kor}}"))
        // {{Kor}} is not a field of the list, so it stays as typed, while {{Név}} becomes the
        // contact's name.
        await("Szia Kiss Anna, {{Kor}}")
        rule.onNode(hasText(s(R.string.campaign_unknown_vars, "{{Kor}}"))).assertExists()
        // One recipient at one credit per message comes to one credit.
        rule.onNode(hasText("1 üzenet × 1 kredit = 1 kredit", substring = true)).assertExists()
        // An unknown variable blocks the start.
        rule.onNode(hasText(s(R.string.campaign_start_n, "1"))).assertIsNotEnabled()
    }

    @Test
    fun startNowOpensTheRunningDetailWithItsCounts() {
        val c = draft("Szia {{Név}}!")
        openPreview(c)
        tap(s(R.string.campaign_start_n, "1"))
        await(s(R.string.cstatus_running))
        await(s(R.string.count_queued))
        val started = server().single { it.id == c.id }
        assertEquals("running", started.status)
        // Straight after the start, the single recipient is counted as queued.
        assertEquals(1, started.counts["queued"])
    }

    @Test
    fun scheduleSendsTheChosenTime() {
        val c = draft("Szia {{Név}}!")
        openPreview(c)
        // Picks the option whose label begins "Később:"; after that, the action button carries the
        // schedule label with the recipient count.
        rule.onNode(hasText("Később:", substring = true) and hasClickAction()).tap()
        tap(s(R.string.campaign_schedule_n, "1"))
        await(s(R.string.cstatus_scheduled))
        val scheduled = server().single { it.id == c.id }
        assertEquals("scheduled", scheduled.status)
        // Only the presence of sendAt is checked, not the time that was picked.
        assertNotNull(scheduled.sendAt)
    }

    @Test
    fun incompleteRecipientsAreSkippedAfterConfirmation() {
        // A second contact with no Város value, so the template's {{Város}} cannot be filled for
        // this contact.
        runBlocking { m.api.createContact(list.id, phone(), "Nagy Béla", emptyMap()) }
        val c = draft("Szia, {{Város}}!")
        openPreview(c)
        // The preview reports one recipient who is missing {{Város}}.
        await(s(R.string.campaign_missing_var, "1", "{{Város}}"))
        tap(s(R.string.campaign_start_n, "1"))
        // Starting with an incomplete recipient opens a confirmation dialog first.
        await(s(R.string.campaign_incomplete_title))
        dialogButton(s(R.string.campaign_skip_incomplete)).performClick()
        await(s(R.string.cstatus_running))
        val started = server().single { it.id == c.id }
        assertEquals("running", started.status)
        // After the skip, only Kiss Anna, who has a Város value, remains a recipient.
        assertEquals(1, started.recipients)
    }

    @Test
    fun cancelStopsARunningCampaign() {
        val c = draft("Szia {{Név}}!")
        // Started through the api rather than the UI, so the detail screen opens on a running
        // campaign.
        runBlocking { m.api.startCampaign(c.id, false) }
        openFromList(c)
        await(s(R.string.cstatus_running))
        tap(s(R.string.campaign_cancel))
        // The second campaign_cancel label is the confirmation button in the dialog.
        dialogButton(s(R.string.campaign_cancel)).performClick()
        await(s(R.string.cstatus_cancelled))
        assertEquals("cancelled", server().single { it.id == c.id }.status)
    }

    // ---- helpers ----

    private fun phone() = "+3630" + (1000000 + (Math.random() * 8999999).toInt())

    /**
     * A new draft on this test's list with the given template; the nanoTime suffix makes its name
     * unique.
     */
    private fun draft(template: String): Campaign = runBlocking {
        m.api.saveCampaign(null, "Kampány ${System.nanoTime()}", list.id, null, template, null)
    }

    /**
     * The server's full campaign list, read fresh on each call.
     */
    private fun server(): List<Campaign> = runBlocking { m.api.campaigns() }

    /** Scrolls the node into view first: a click outside the window is lost. */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    /** Opens the campaigns tab, which loads the list. */
    private fun show() = rule.setContent { CampaignsTab(CampaignsModel.get(m)) {} }

    /**
     * Waits for the campaign's name in the loaded list, then taps it.
     */
    private fun openFromList(c: Campaign) {
        show()
        await(c.name)
        button(c.name).performClick()
    }

    /**
     * Editor first, then preview; each step waits for its title before the next tap.
     */
    private fun openPreview(c: Campaign) {
        openFromList(c)
        await(s(R.string.campaign_edit))
        enabled(s(R.string.campaign_preview)).tap()
        await(s(R.string.campaign_preview_title))
    }
}
