/*
 * Before each test the user signs in, and a list with one text field and one contact is created
 * through the api. The list is then opened on the model and the tab composed, and setup waits for
 * the contact's row. Tests act through taps, text inputs and dialog buttons from ScreenTest, or
 * push a route straight onto the model. They then poll the server with until, because saves reach
 * it asynchronously.
 */
package hu.elreno.app.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.contacts.Contact
import hu.elreno.app.contacts.ContactList
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Field
import hu.elreno.app.contacts.FieldType
import hu.elreno.app.contacts.Route
import hu.elreno.app.ui.contacts.ContactsTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The contact and field screens against the stand-in: each test opens a fresh list in the contacts
 * tab and acts as a user does; the outcome is read back from the server through the app's api.
 */
@RunWith(RobolectricTestRunner::class)
class ContactScreensTest : ScreenTest() {
    @get:Rule override val rule = createComposeRule()
    private lateinit var m: ContactsModel
    private lateinit var list: ContactList
    private lateinit var anna: Contact
    private lateinit var city: Field

    @Before
    fun openList() {
        m = TestHost.signIn()
        runBlocking {
            // The nanoTime suffix keeps this test's list apart from lists other tests leave on the
            // same server.
            list = m.api.createList("Lista ${System.nanoTime()}")
            city = m.api.addField(list.id, "Város", FieldType.TEXT)
            // The conflict test changes this stored contact on the server while its edit screen is
            // open.
            anna = m.api.createContact(list.id, phone(), "Kiss Anna", mapOf(city.key to "Győr"))
        }
        m.openList(list.id)
        rule.setContent { ContactsTab(m) {} }
        await("Kiss Anna")
    }

    /**
     * Appends seven random digits, from 1000000 to 9999998, after +3630, so repeated runs are
     * unlikely to reuse a number.
     */
    private fun phone() = "+3630" + (1000000 + (Math.random() * 8999999).toInt())

    /**
     * Reads the list's contacts from the server with the three optional arguments null; tests
     * assert on this, not on the screen.
     */
    private fun server(): List<Contact> = runBlocking { m.api.contacts(list.id, null, null, null).data }

    @Test
    fun contactViewShowsTheFieldsAndSuppressAddsTheNumber() {
        rule.onNodeWithText("Kiss Anna").performClick()
        await("Győr")
        rule.onNodeWithText("Város").assertExists()
        // The suppress action is found by its upper-cased label and then confirmed with a button
        // carrying the normal-case label.
        tap(s(R.string.suppress).uppercase())
        button(s(R.string.suppress)).performClick()
        await(s(R.string.suppressed_note))
        // The server flag is polled with until instead of read once, since the change reaches the
        // server asynchronously.
        until { server().single().suppressed }
    }

    @Test
    fun newContactIsCreated() {
        rule.onNode(hasContentDescription(s(R.string.add_contact))).performClick()
        input(s(R.string.field_name)).performTextInput("Nagy Béla")
        // The number is typed in national form, and the server copy is checked below in +36 E.164
        // form.
        input(s(R.string.field_phone)).performTextInput("06 20 123 4567")
        input("Város").performTextInput("Pécs")
        tap(s(R.string.save))
        until { server().any { it.name == "Nagy Béla" } }
        val bela = server().single { it.name == "Nagy Béla" }
        assertEquals("+36201234567", bela.phone)
        assertEquals("Pécs", bela.data[city.key])
    }

    @Test
    fun editedContactIsSaved() {
        rule.onNodeWithText("Kiss Anna").performClick()
        rule.onNode(hasContentDescription(s(R.string.edit))).performClick()
        input("Város").performTextClearance()
        input("Város").performTextInput("Sopron")
        tap(s(R.string.save))
        until { server().single().data[city.key] == "Sopron" }
    }

    @Test
    fun conflictKeepMineSavesOnTheServersVersion() {
        // Pushing the edit route opens the edit screen directly, without going through the contact
        // view.
        m.push(Route.ContactEdit(list.id, anna.id))
        await(s(R.string.contact_edit))
        // Someone else changes the contact meanwhile.
        runBlocking { m.api.updateContact(anna, null, "Kiss Anna Mária", emptyMap()) }
        input(s(R.string.field_name)).performTextClearance()
        input(s(R.string.field_name)).performTextInput("Kiss Anikó")
        tap(s(R.string.save))
        await(s(R.string.conflict_title))
        // Keeping mine saves the typed name over the server's newer one.
        button(s(R.string.conflict_keep_mine)).performClick()
        until { server().single().name == "Kiss Anikó" }
    }

    @Test
    fun deletedContactLeavesTheList() {
        m.push(Route.ContactEdit(list.id, anna.id))
        tap(s(R.string.contact_delete))
        button(s(R.string.delete)).performClick()
        // After deletion the model returns to this list's view.
        until { m.route == Route.ListView(list.id) }
        assertTrue(server().isEmpty())
    }

    @Test
    fun fieldIsAddedRenamedAndDeleted() {
        m.push(Route.Fields(list.id))
        await("Város")
        tap(s(R.string.field_add))
        input(s(R.string.field_label)).performTextInput("Kor")
        // Limiting the match to a clickable node inside the dialog finds the type picker and not
        // the text-type label shown elsewhere on the screen.
        rule.onNode(hasText(s(R.string.type_text)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        button(s(R.string.type_number)).performClick()
        button(s(R.string.create)).performClick()
        until { runBlocking { m.api.fields(list.id) }.any { it.label == "Kor" && it.type == FieldType.NUMBER } }
        await("Kor")

        rule.onNodeWithText("Kor").performClick()
        input(s(R.string.field_label)).performTextClearance()
        input(s(R.string.field_label)).performTextInput("Életkor")
        button(s(R.string.save)).performClick()
        await("Életkor")

        // Index 1 picks the second delete button, the new field's, since the final check expects
        // only the original field to remain.
        rule.onAllNodes(hasContentDescription(s(R.string.delete)))[1].performClick()
        button(s(R.string.delete)).performClick()
        until { runBlocking { m.api.fields(list.id) }.map { it.label } == listOf("Város") }
    }
}
