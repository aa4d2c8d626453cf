/*
 * Checks that an account without credit is stopped at the no-credit screen from the campaign
 * preview, whether the user sends a test SMS or starts the campaign. The @Before method signs in
 * against the class's own StandIn, creates a list with one contact and a draft campaign through
 * the api, and then goes from the campaign list through the editor to the preview. Each test
 * begins at that preview. Both tests end by waiting for the nocredit_title text and the
 * blocked_credit_title text.
 */
package hu.elreno.app.campaigns

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.ui.campaigns.CampaignsTab
import hu.elreno.stub.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sending while the account has no credit: a test SMS and a start both lead to the no-credit
 * screen. The stand-in here is this class's own, so its credits stay at zero whatever other tests
 * give the shared one.
 */
@RunWith(RobolectricTestRunner::class)
class CampaignNoCreditTest : ScreenTest() {
    /**
     * Overrides the rule declared by ScreenTest; JUnit finds it through the getter annotation.
     */
    @get:Rule override val rule = createComposeRule()
    private lateinit var m: ContactsModel

    companion object {
        private val unpaid: StandIn by lazy { StandIn().start() }
    }

    @Before
    fun openPreview() {
        m = TestHost.signIn(unpaid)
        // runBlocking yields the value of the last call, the saved campaign, so its name can be
        // awaited in the campaign list.
        val c = runBlocking {
            val list = m.api.createList("Lista ${System.nanoTime()}")
            m.api.createContact(list.id, "+36301234567", "Kiss Anna", emptyMap())
            // The campaign targets the list just made, which has one contact. The start button's
            // count of "1" in the second test relies on this.
            m.api.saveCampaign(null, "Kampány ${System.nanoTime()}", list.id, null, "Szia {{Név}}!", null)
        }
        rule.setContent { CampaignsTab(CampaignsModel.get(m)) {} }
        await(c.name)
        button(c.name).performClick()
        // The editor must be open before its preview button is looked up.
        await(s(R.string.campaign_edit))
        // The editor enables the button once the audiences are loaded.
        enabled(s(R.string.campaign_preview)).performScrollTo().performClick()
        await(s(R.string.campaign_preview_title))
    }

    @Test
    fun testSmsWhileUnpaidOpensTheNoCreditScreen() {
        // Matched in upper case, the form in which the button shows its label.
        button(s(R.string.campaign_test).uppercase()).performScrollTo().performClick()
        // The number field is found as an editable node that carries the campaign_test_number
        // text.
        rule.onNode(hasSetTextAction() and hasText(s(R.string.campaign_test_number))).performTextInput("+36301112233")
        // Limited to nodes inside a dialog, so the match is the dialog's send button and not
        // another node with the same text.
        rule.onNode(hasText(s(R.string.campaign_test_send)) and hasAnyAncestor(isDialog())).performClick()
        // Both the no-credit title and the blocked-credit title must appear for the test to pass.
        await(s(R.string.nocredit_title))
        await(s(R.string.blocked_credit_title))
    }

    @Test
    fun startWhileUnpaidOpensTheNoCreditScreen() {
        // The start label carries the recipient count, "1" for the single contact.
        tap(s(R.string.campaign_start_n, "1"))
        await(s(R.string.nocredit_title))
        await(s(R.string.blocked_credit_title))
    }
}
