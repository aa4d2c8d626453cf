/*
 * Runs the contact import wizard in a Robolectric activity and feeds files through an in-memory
 * ContentProvider and a shadowed document picker. pick() stores the bytes in TestDocs.files,
 * registers them with the shadow resolver and answers the ACTION_OPEN_DOCUMENT request.
 * uploadIntoNewList() opens the wizard with no preset list, names the new list and picks the file,
 * then waits for the mapping screen; validate() moves on to the summary. Most tests check the
 * screen and then m.imp.job or the server. One test instead points a ContactsModel at a local
 * HttpServer so that it controls the validation answers.
 */
package hu.elreno.app.contacts

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.net.ApiClient
import hu.elreno.app.net.ApiException
import hu.elreno.app.ui.contacts.ContactsTab
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A document provider answering name and size of in-memory files, as the picker's provider does. */
class TestDocs : ContentProvider() {
    companion object {
        /**
         * Must match the authority in the URIs that pick() builds and the one registered in
         * signIn().
         */
        const val AUTHORITY = "hu.elreno.test.docs"
        /**
         * Shared across provider instances and keyed by file name, which is the URI's last path
         * segment.
         */
        val files = HashMap<String, ByteArray>()
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val name = uri.lastPathSegment!!
        // With a null projection, the cursor offers the display name and the size.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols).apply {
            // Each requested column gets the file name, except SIZE, which gets the byte count; a
            // name that was never stored fails at the !!.
            addRow(cols.map { if (it == OpenableColumns.SIZE) files[name]!!.size.toLong() else name }.toTypedArray())
        }
    }
    override fun getType(uri: Uri) = "text/csv"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/**
 * The import wizard against the stand-in: a CSV picked through the system document picker
 * (answered by Robolectric), uploaded, mapped, validated, summarised and committed.
 */
@RunWith(RobolectricTestRunner::class)
class ImportScreensTest : ScreenTest() {
    /**
     * An activity-backed rule, so the test has an activity whose content resolver and started
     * activities can be shadowed.
     */
    @get:Rule override val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var m: ContactsModel
    /**
     * Unique per test, so the list created from it can be found by name on the shared server.
     */
    private val name = "Import ${System.nanoTime()}"
    // Row 3 has an unusable phone, row 4 is blank, Tóth Cili's number is written loosely.
    private val csv = "Név;Telefon;Város\nKiss Anna;06301234567;Győr\nNagy Béla;nincs;Pécs\n;;\nTóth Cili;06 20 111 2222;Győr\n"

    @Before
    fun signIn() {
        m = TestHost.signIn()
        // Registers TestDocs under its authority, so content URIs from pick() resolve to it.
        Robolectric.setupContentProvider(TestDocs::class.java, TestDocs.AUTHORITY)
    }

    /** Picks [file] with the start screen's button and answers the document picker with it. */
    private fun pick(file: String, bytes: ByteArray = csv.toByteArray()) {
        TestDocs.files[file] = bytes
        val uri = Uri.parse("content://${TestDocs.AUTHORITY}/$file")
        // The bytes are served by the resolver's shadow: a ParcelFileDescriptor cannot be closed
        // on this JDK without opening java.io to Robolectric.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        // Tapping the pick button starts an activity for a result; Robolectric records the request
        // without launching anything.
        tap(s(R.string.import_pick_file))
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        // Confirms that the request is the document picker before it is answered.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Answers with RESULT_OK and the file's URI, as the picker does.
        activity.receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(uri))
    }

    /** The start screen without a preset list, a new list named [name], up to the mapping screen. */
    private fun uploadIntoNewList(file: String = "kontaktok.csv", bytes: ByteArray = csv.toByteArray()) {
        rule.setContent { ContactsTab(m) {} }
        // With no preset list, the start screen's only text field is the new list's name.
        m.push(Route.ImportStart(null))
        rule.onNode(hasSetTextAction()).performTextInput(name)
        pick(file, bytes)
        await(s(R.string.import_mapping))
    }

    private fun validate() {
        tap(s(R.string.import_preview_button))
        await(s(R.string.import_summary))
    }

    @Test
    fun csvUploadedIntoANewListIsValidatedIntoTheSummaryStats() {
        uploadIntoNewList()
        // The typed name reached the job as the new list's name.
        assertEquals(name, m.imp.job!!.newListName)
        validate()
        await(s(R.string.import_target_new_list_note).let { "$name · $it" })
        rule.onNodeWithText(s(R.string.import_stat_new)).assertExists()
        // Of the four data rows, one is flagged for review and two are ready to commit.
        rule.onNodeWithText(s(R.string.import_stat_see_rows, 1), substring = true).assertExists()
        rule.onNodeWithText(s(R.string.import_commit, "2")).assertExists()
    }

    @Test
    fun excelFileIsReadIntoTheSameRowsAsTheCsv() {
        val xlsx = ByteArrayOutputStream().also { out ->
            XSSFWorkbook().use { wb ->
                wb.createSheet("Jegyzet").createRow(0).createCell(0).setCellValue("Lista 2026")
                val sheet = wb.createSheet("Kontaktok")
                // The trailing empty line is dropped, but ";;" stays as a row with no cells. This
                // keeps the sheet's rows aligned with the CSV's: a header plus four rows, five in
                // all.
                csv.lines().filter { it.isNotEmpty() }.forEachIndexed { i, line ->
                    val row = sheet.createRow(i)
                    // Empty values get no cell, just as an empty CSV field holds nothing.
                    line.split(';').forEachIndexed { j, v -> if (v.isNotEmpty()) row.createCell(j).setCellValue(v) }
                }
                wb.write(out)
            }
        }.toByteArray()
        uploadIntoNewList("kontaktok.xlsx", xlsx)
        // Opens the sheet choice from the first sheet, which is shown first; the entry then lists
        // the contacts sheet with its five rows.
        rule.onNodeWithText("Jegyzet").performScrollTo().performClick()
        rule.onNodeWithText("Kontaktok (5)").performClick()
        // Waits for rows from the chosen sheet before validating.
        await("Kiss Anna", substring = true)
        validate()
        rule.onNodeWithText(s(R.string.import_stat_see_rows, 1), substring = true).assertExists()
        rule.onNodeWithText(s(R.string.import_commit, "2")).assertExists()
    }

    @Test
    fun cancelWhileTheServerStillValidatesKeepsTheWizardClosed() {
        // A server that is still validating on the first answer and done on the next.
        val answers = ArrayDeque(listOf("""{"id":7,"status":"validating","running":true}""",
            """{"id":7,"status":"validated","running":false}"""))
        // Port 0 on loopback lets the system pick a free port, which is read back from
        // srv.address.port.
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        srv.createContext("/") { ex ->
            val b = answers.removeFirst().toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        srv.start()
        try {
            // reset() comes first, so that get() here builds its model with this test's local api.
            ContactsModel.reset()
            val m = ContactsModel.get { ContactsApi(ApiClient("http://127.0.0.1:${srv.address.port}/")) { "t" } }
            // A job with id 7 in the uploaded state, matching the canned answers, so validate has
            // a job to work on.
            m.imp.job = ImportJob.from(JSONObject("""{"id":7,"status":"uploaded"}"""))
            var validated = false
            // The flag records whether validation is reported as done.
            m.imp.validate { validated = true }
            // Waits until the first answer, running true, has been applied, so that the cancel
            // lands during the poll's wait.
            until { m.imp.job?.running == true }
            m.imp.cancel()
            // Past the poll's 2.5-second wait.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            // busy clearing means the poll has ended.
            until { !m.imp.busy }
            assertNull(m.imp.job)
            // The second answer, validated, must not reach the callback once the job is cancelled.
            assertFalse(validated)
        } finally { srv.stop(0) }
    }

    @Test
    fun badPhoneRowOpensTheErrorsPage() {
        uploadIntoNewList()
        validate()
        // Tapping the bad-phone stat opens the errors page.
        rule.onNodeWithText(s(R.string.import_stat_bad_phone), substring = true).performClick()
        await("Érvénytelen telefonszám: nincs")
        // Rows count the header as row 1, so row 3 is Nagy Béla's line.
        rule.onNodeWithText(s(R.string.import_row_n, 3)).assertExists()
    }

    @Test
    fun commitImportsTheRowsAndOpensTheNewList() {
        uploadIntoNewList()
        validate()
        // Accepts the job's consent text before committing.
        rule.onNodeWithText(m.imp.job!!.consentText).performScrollTo().performClick()
        tap(s(R.string.import_commit, "2"))
        await("Tóth Cili")
        val l = runBlocking { m.api.lists() }.single { it.name == name }
        // After the commit, the model's route is the new list's view.
        assertEquals(Route.ListView(l.id), m.route)
        val phones = runBlocking { m.api.contacts(l.id, null, null, null).data }.map { it.phone }
        // Local numbers come back in +36 form with the spaces gone: 06301234567 becomes
        // +36301234567, and 06 20 111 2222 becomes +36201112222.
        assertEquals(setOf("+36301234567", "+36201112222"), phones.toSet())
    }

    @Test
    fun columnMappedToANewFieldShowsItsValuesInThePreview() {
        uploadIntoNewList()
        // Opens the target menu of the skipped column, which the last assertion shows is column 2,
        // Város.
        tap(s(R.string.import_target_skip))
        rule.onNodeWithText(s(R.string.import_target_new, s(R.string.type_text))).performClick()
        // The preview row now shows the phone together with the new field's value.
        await("+36301234567 · Győr")
        // col is zero-based, so 2 is the third column, Város.
        assertEquals(ImportMap(2, "new_field", label = "Város", type = FieldType.TEXT), m.imp.job!!.mapping.single { it.col == 2 })
    }

    @Test
    fun headerRowMovesAndTheMappingFollows() {
        uploadIntoNewList()
        // + moves the header row down to 2, which is Kiss Anna's line.
        button("+").performClick()
        await(s(R.string.import_header_row_n, 2))
        // Row 2 holds no header the server recognises, so no column is the phone any more.
        until { m.imp.job!!.mappingErrors.containsKey("phone") }
        button("−").performClick()
        // − moves it back to row 1, after which the phone column is recognised again and no
        // mapping errors remain.
        until { m.imp.job!!.headerRow == 1 && m.imp.job!!.mappingErrors.isEmpty() }
    }

    @Test
    fun uploadIntoAnExistingListSkipsTheNumbersAlreadyThere() {
        val l = runBlocking {
            // The list already holds Kiss Anna's number in +36 form, so the import finds one
            // number that is already there.
            m.api.createList(name).also { m.api.createContact(it.id, "+36301234567", "Kiss Anna", emptyMap()) }
        }
        m.loadLists()
        // Waits until the model lists the new list before it is opened.
        until { m.lists?.any { it.id == l.id } == true }
        m.openList(l.id)
        rule.setContent { ContactsTab(m) {} }
        rule.onNode(hasContentDescription(s(R.string.more))).performClick()
        rule.onNodeWithText(s(R.string.import_into_list)).performClick()
        // The choice to skip existing numbers is made before the file is picked.
        button(s(R.string.import_dedup_skip)).performClick()
        pick("meglevo.csv")
        await(s(R.string.import_mapping))
        validate()
        // The summary names the target list together with the skip mode.
        await("$name · ${s(R.string.import_dedup_skip_short)}")
        rule.onNodeWithText(s(R.string.import_stat_skipped)).assertExists()
        // Kiss Anna's row is the one skipped.
        assertEquals(1, m.imp.job!!.stats!!["skipped_existing"])
        assertEquals(l.id, m.imp.job!!.listId)
    }

    @Test
    fun leavingTheMappingScreenCancelsTheImport() {
        uploadIntoNewList()
        val id = m.imp.job!!.id
        // Going back from the mapping screen returns to the pick screen.
        rule.onNode(hasContentDescription(s(R.string.back))).performClick()
        await(s(R.string.import_pick_file))
        assertNull(m.imp.job)
        // Polls until importGet fails with HTTP 404, which shows the server no longer has the job.
        until {
            try { runBlocking { m.api.importGet(id) }; false } catch (e: ApiException) { e.http == 404 }
        }
    }
}
