/*
 * Drives the contacts tab through the compose rule on a model signed in before each test, then
 * checks the result on screen and again through the model's api. Some tests create data through
 * the api before composing the tab. Others compose first and act through dialogs and the overflow
 * menu. Each test gets a fresh model from TestHost.signIn and a list name made unique by
 * System.nanoTime, so lists left behind by other tests never match the any and none checks.
 */
package hu.elreno.app.contacts

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.ui.contacts.ContactsTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lists screen and the list-level jobs of the list view, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
class ListsScreenTest : ScreenTest() {
    @get:Rule override val rule = createComposeRule()
    private lateinit var m: ContactsModel
    private val name = "Lista ${System.nanoTime()}"

    /**
     * Limiting the match to a text field inside a dialog keeps it off any editable field on the
     * screen behind the dialog.
     */
    private fun dialogInput() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    /**
     * The overflow menu is opened first, because its items only exist in the tree while it is
     * open.
     */
    private fun menu(item: Int) {
        rule.onNode(hasContentDescription(s(R.string.more))).performClick()
        rule.onNodeWithText(s(item)).performClick()
    }
    /**
     * Reads the lists straight from the server, so the assertions check what was saved rather than
     * what the screen shows.
     */
    private fun lists() = runBlocking { m.api.lists() }

    @Before
    fun signIn() {
        m = TestHost.signIn()
    }

    @Test
    fun newListIsCreatedAndOpened() {
        rule.setContent { ContactsTab(m) {} }
        rule.onNode(hasContentDescription(s(R.string.list_new))).performClick()
        dialogInput().performTextInput(name)
        dialogButton(s(R.string.create)).performClick()
        // Creating the list goes to the server first, so the test waits for the route to change
        // before looking for the empty-list text.
        until { m.route is Route.ListView }
        await(s(R.string.no_contacts))
        assertTrue(lists().any { it.name == name })
    }

    @Test
    fun listOpensFromItsRowAndIsRenamed() {
        val l = runBlocking { m.api.createList(name) }
        rule.setContent { ContactsTab(m) {} }
        await(name)
        rule.onNodeWithText(name).performScrollTo().performClick()
        await(s(R.string.no_contacts))
        menu(R.string.list_rename)
        dialogInput().performTextClearance()
        dialogInput().performTextInput("$name B")
        dialogButton(s(R.string.save)).performClick()
        await("$name B")
        assertTrue(lists().any { it.id == l.id && it.name == "$name B" })
    }

    @Test
    fun deletedListIsGoneFromTheServerAndTheListsShow() {
        val l = runBlocking { m.api.createList(name) }
        // Opening the list on the model before setContent makes the tab start on that list's view,
        // so the menu acts on this list.
        m.openList(l.id)
        rule.setContent { ContactsTab(m) {} }
        menu(R.string.list_delete)
        dialogButton(s(R.string.delete)).performClick()
        await(s(R.string.lists_title))
        assertTrue(lists().none { it.id == l.id })
    }

    @Test
    fun segmentRowShowsItsCountAndOpensTheFilteredList() {
        val seg = "Győriek $name"
        runBlocking {
            val l = m.api.createList(name)
            val city = m.api.addField(l.id, "Város", FieldType.TEXT)
            m.api.createContact(l.id, "+36301110001", "Kiss Anna", mapOf(city.key to "Győr"))
            m.api.createContact(l.id, "+36301110002", "Nagy Béla", mapOf(city.key to "Győr"))
            m.api.createContact(l.id, "+36301110003", "Tóth Cili", mapOf(city.key to "Pécs"))
            m.api.createSegment(l.id, seg, Filter(false, listOf(Rule(city.key, Cmp.EQ, listOf("Győr")))))
        }
        rule.setContent { ContactsTab(m) {} }
        // The row must carry both the segment name and its meta text with a count of 2. That is
        // the two of the three contacts whose city field equals the filter's single value.
        until { rule.onAllNodes(hasText(seg) and hasText(s(R.string.segment_meta, "2", 1))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(seg).performScrollTo().performClick()
        // The count text shows the filtered 2 against the list's 3 contacts.
        await(s(R.string.count_of, "2", "3"))
        rule.onNodeWithText("Nagy Béla").assertExists()
        rule.onNodeWithText("Tóth Cili").assertDoesNotExist()
    }
}
