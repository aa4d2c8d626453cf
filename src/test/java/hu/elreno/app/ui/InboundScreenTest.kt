/*
 * Checks the inbound replies screen with replies uploaded as the paired phone through receive().
 * receive() gives each SMS a unique device id and a receive time one millisecond after the
 * previous one. Tests show the list and the STOP filter, fetch a second page of 51 replies, and
 * suppress a sender from the full App. The last test then polls the server until the reply row
 * reports that sender as suppressed.
 */
package hu.elreno.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import hu.elreno.app.App
import hu.elreno.app.R
import hu.elreno.app.ScreenTest
import hu.elreno.app.TestHost
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The inbound tab against the stand-in: replies uploaded by the paired phone are listed newest
 * first, the STOP chip filters them, further pages load on demand, and a sender can be suppressed.
 */
@RunWith(RobolectricTestRunner::class)
class InboundScreenTest : ScreenTest() {
    @get:Rule override val rule = createComposeRule()
    private lateinit var m: ContactsModel
    private val ctx get() = TestHost.context
    /**
     * Six digits from nanoTime mark this instance's bodies and device ids, so its rows differ from
     * rows left by other tests.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    /**
     * Waits for up to 10 seconds until no node shows the text.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** Uploads SMS as the paired phone does: (from, body) pairs, the last one newest. */
    private fun receive(vararg sms: Pair<String, String>) = runBlocking {
        val items = JSONArray()
        // StandIn skips items whose device_msg_id it already stored, so each id must be unique.
        // With two pairs the ids are "<tag>-0-<body>" and "<tag>-1-<body>", received 0 ms and 1 ms
        // after now, so the last one is newest.
        sms.forEachIndexed { i, (from, body) ->
            items.put(JSONObject().put("device_msg_id", "$tag-$i-$body").put("from", from).put("body", body)
                .put("received_at", Instant.now().plusMillis(i.toLong()).toString()))
        }
        // Sent with the device token, as the phone sends it, not with the user's.
        ApiClient(Prefs(ctx).baseUrl).inbound(SecureStore(ctx).get("device_token")!!, items)
    }

    /**
     * Gives +3630 and seven digits, a number StandIn accepts as valid.
     */
    private fun phone() = "+3630" + (1000000 + (Math.random() * 8999999).toInt())

    @Before
    fun pair() {
        m = TestHost.signInAndPair()
    }

    @Test
    fun listsRepliesAndTheStopChipKeepsOnlyStops() {
        // A body of STOP is flagged as a stop, and StandIn suppresses its sender on upload.
        receive(phone() to "Köszi $tag", phone() to "STOP")
        rule.setContent { InboundScreen(m, Prefs(ctx)) }
        await("Köszi $tag")
        rule.onNode(hasText(s(R.string.inbound_stop_only)) and hasClickAction()).performClick()
        // The plain reply must vanish once the STOP-only filter is on.
        gone("Köszi $tag")
        // The STOP reply stays and shows as suppressed, because its upload already suppressed the
        // sender.
        await(s(R.string.inbound_stop_suppressed))
    }

    @Test
    fun loadMoreFetchesTheNextPage() {
        // Newest first, P<tag>-50 heads the list. With 50 rows a page, StandIn's default,
        // P<tag>-0, the oldest, is left alone for the second page.
        receive(*Array(51) { phone() to "P$tag-$it" })
        rule.setContent { InboundScreen(m, Prefs(ctx)) }
        await("P$tag-50")
        val list = rule.onNode(hasScrollToIndexAction())
        // The load-more button uses the import_more_errors text; it is scrolled into view before
        // it is clicked.
        list.performScrollToNode(hasText(s(R.string.import_more_errors)))
        rule.onNode(hasText(s(R.string.import_more_errors)) and hasClickAction()).performClick()
        rule.waitUntil(10_000) {
            // performScrollToNode throws an AssertionError while no row matches, so the loop
            // retries until the second page has arrived.
            try { list.performScrollToNode(hasText("P$tag-0")); true } catch (_: AssertionError) { false }
        }
    }

    @Test
    fun suppressMarksTheSender() {
        val from = phone()
        receive(from to "Ne írj $tag")
        rule.setContent { App() }
        button(s(R.string.tab_inbound)).performClick()
        await("Ne írj $tag")
        // Only one reply comes from this sender, but any suppress button would match, so the first
        // one is taken.
        rule.onAllNodes(hasText(s(R.string.suppress)) and hasClickAction()).onFirst().performClick()
        await(s(R.string.suppress_done))
        // Polls the first 50 inbound rows on the server for up to 20 seconds. single() requires
        // exactly one row from this sender, and the wait ends once that row reports suppressed.
        rule.waitUntil(20_000) {
            val rows = runBlocking { m.api.raw("GET", "inbound?limit=50") }.getJSONArray("data")
            (0 until rows.length()).map { InboundRow.from(rows.getJSONObject(it)) }.single { it.from == from }.suppressed
        }
    }
}
