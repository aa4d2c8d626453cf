/*
 * Exercises the contacts tab's list view: search, paging, shown fields, filters, segments and
 * snapshots. The @Before creates a list with the fields Város (text) and Kor (number) and three
 * contacts, two of them in Győr. It builds the gyor filter that matches those two, opens the list
 * through the model and renders the tab. Tests either tap the UI, or set the list's state from
 * m.state(list.id) and call m.reload. They then check the screen, that state, the stored prefs or
 * the server.
 */
package hu.elreno.app.contacts

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.store.Prefs
import hu.elreno.app.ui.contacts.ContactsTab
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The list view's jobs against the stand-in: a list of three contacts (two in Győr) with the
 * fields Város and Kor, opened in the contacts tab; outcomes are read back from the server.
 */
@RunWith(RobolectricTestRunner::class)
class ListViewScreenTest : ScreenTest() {
    @get:Rule override val rule = createComposeRule()
    private lateinit var m: ContactsModel
    private lateinit var list: ContactList
    private lateinit var city: Field
    /**
     * Város EQ Győr in an "and" group. Tests compare the model's filter and a saved segment's
     * filter with it.
     */
    private lateinit var gyor: Filter

    /**
     * The text field inside a dialog, where the naming dialogs take their input.
     */
    private fun dialogInput() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    private fun menu(item: Int) {
        rule.onNode(hasContentDescription(s(R.string.more))).performClick()
        rule.onNodeWithText(s(item)).performClick()
    }
    /**
     * Read from the server on each call.
     */
    private fun segments() = runBlocking { m.api.segments(list.id) }

    @Before
    fun openList() {
        m = TestHost.signIn()
        runBlocking {
            list = m.api.createList("Lista ${System.nanoTime()}")
            city = m.api.addField(list.id, "Város", FieldType.TEXT)
            val age = m.api.addField(list.id, "Kor", FieldType.NUMBER)
            m.api.createContact(list.id, "+36301110001", "Kiss Anna", mapOf(city.key to "Győr", age.key to "30"))
            m.api.createContact(list.id, "+36301110002", "Nagy Béla", mapOf(city.key to "Győr", age.key to "40"))
            m.api.createContact(list.id, "+36301110003", "Tóth Cili", mapOf(city.key to "Pécs", age.key to "50"))
        }
        gyor = Filter(false, listOf(Rule(city.key, Cmp.EQ, listOf("Győr"))))
        m.loadLists()
        // Lists are loaded before the list is opened and the tab is shown on it.
        m.openList(list.id)
        rule.setContent { ContactsTab(m) {} }
        // Waits for a contact name, so each test starts on a loaded list.
        await("Tóth Cili")
    }

    private fun applyGyorFilter() {
        // Sets the filter on the list's state directly and reloads, bypassing the filter UI.
        m.state(list.id).filter = gyor
        m.reload(m.state(list.id))
        // 2 of the 3 contacts match.
        await(s(R.string.count_of, "2", "3"))
    }

    @Test
    fun searchShowsOnlyTheMatchingContacts() {
        rule.onNode(hasSetTextAction()).performTextInput("Béla")
        // Polled, because the list changes only once the search has run.
        until { !shown("Kiss Anna") }
        rule.onNodeWithText("Nagy Béla").assertExists()
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // Contacts 4 to 55 bring the list to 55; %02d gives the numbers one length, 04 to 55.
        runBlocking { (4..55).forEach { m.api.createContact(list.id, "+363011100%02d".format(it), "Extra $it", emptyMap()) } }
        m.reload(m.state(list.id))
        await(s(R.string.count_all, "55"))
        // Scrolling to index 49 reaches the loaded end; the test then waits for all 55 contacts to
        // be in the state.
        rule.onNode(hasScrollAction()).performScrollToIndex(49)
        until { m.state(list.id).contacts.size == 55 }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Extra 55"))
    }

    @Test
    fun searchChangedAgainWhileAPageWaitsCancelsTheEarlierSearch() {
        runBlocking { (4..55).forEach { m.api.createContact(list.id, "+363011100%02d".format(it), "Extra $it", emptyMap()) } }
        val st = m.state(list.id)
        m.reload(st)
        await(s(R.string.count_all, "55"))
        // Kept so the test can check that only one reload completes.
        val generation = st.generation
        st.q = "Extra"
        // The second argument delays this reload, so loadMore and the second search both arrive
        // while it waits.
        m.reload(st, 350)
        // The end of the list is reached while the search still waits out its debounce.
        m.loadMore(st)
        st.q = "Nagy"
        m.reload(st, 350)
        // Advances the main looper past the delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        until { st.generation > generation && !st.loading }
        // Time for a superseded reload that was not cancelled to finish too.
        repeat(10) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        // Exactly one reload finished, the "Nagy" search.
        assertEquals(generation + 1, st.generation)
        // Nothing from the "Extra" search or the load-more page remains.
        assertEquals(listOf("Nagy Béla"), st.contacts.map { it.name })
    }

    @Test
    fun shownFieldsPickedInTheDialogAreShownAndKept() {
        // Waits for both fields to load, so the shown-fields row names both.
        until { m.fields[list.id]?.size == 2 }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(s(R.string.shown_fields, "Város, Kor", 2, 2)))
        rule.onNodeWithText(s(R.string.shown_fields, "Város, Kor", 2, 2)).performClick()
        // Unticks Kor.
        rule.onNode(hasText("Kor") and hasAnyAncestor(isDialog())).performClick()
        dialogButton(s(R.string.save)).performClick()
        await(s(R.string.shown_fields, "Város", 1, 2))
        // Kor is no longer shown on the rows, while Város still is.
        assertEquals(false, shown("kor: 50", substring = true))
        assertEquals(true, shown("város: Pécs", substring = true))
        // Prefs keep the choice per list, by field key.
        assertEquals(listOf(city.key), Prefs(TestHost.context).shownFields(list.id))
    }

    @Test
    fun filterShowsTheLiveCountAndApplies() {
        button(s(R.string.add_filter)).performClick()
        button(s(R.string.pick_field)).performClick()
        rule.onNodeWithText("Város").performClick()
        rule.onNode(hasSetTextAction() and hasText(s(R.string.hint_value))).performTextInput("Győr")
        // The live count of matches, 2.
        await("2")
        tap(s(R.string.filter_apply))
        await(s(R.string.count_of, "2", "3"))
        rule.onNodeWithText("Tóth Cili").assertDoesNotExist()
        // The filter built in the UI equals the hand-built gyor filter.
        assertEquals(gyor, m.state(list.id).filter)
    }

    @Test
    fun activeFilterIsSavedAsASegment() {
        applyGyorFilter()
        button(s(R.string.save_as_segment)).performClick()
        dialogInput().performTextInput("Győriek")
        dialogButton(s(R.string.save)).performClick()
        await(s(R.string.segment_saved))
        val seg = segments().single()
        assertEquals("Győriek", seg.name)
        // The segment stores the applied filter as it was.
        assertEquals(gyor, seg.filter)
    }

    @Test
    fun openSegmentIsRenamedThenDeleted() {
        val seg = runBlocking { m.api.createSegment(list.id, "Győriek", gyor) }
        // As from the lists screen's segment row.
        m.popTo(Route.Lists)
        // Opens the segment as the lists screen would, showing the list filtered to 2 of 3.
        m.openSegment(seg)
        await(s(R.string.count_of, "2", "3"))
        menu(R.string.segment_rename)
        dialogInput().performTextClearance()
        dialogInput().performTextInput("Győri kontaktok")
        dialogButton(s(R.string.save)).performClick()
        await("Győri kontaktok")
        assertEquals("Győri kontaktok", segments().single().name)

        menu(R.string.segment_delete)
        dialogButton(s(R.string.delete)).performClick()
        // The deletion is polled on the server; afterwards the app returns to the lists screen.
        until { segments().isEmpty() }
        await(s(R.string.lists_title))
    }

    @Test
    fun snapshotCopiesTheMatchingContactsIntoANewList() {
        applyGyorFilter()
        menu(R.string.snapshot_menu)
        dialogInput().performTextInput("Győr másolat")
        dialogButton(s(R.string.create)).performClick()
        // The result names the copy and the two contacts copied into it.
        await(s(R.string.snapshot_done, "Győr másolat", "2"))
        val copy = runBlocking { m.api.lists() }.single { it.name == "Győr másolat" }
        // The copy holds only the two Győr contacts.
        assertEquals(2, copy.contactCount)
    }
}
