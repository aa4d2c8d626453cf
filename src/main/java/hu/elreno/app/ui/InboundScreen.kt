/*
 * Shows a paged list of received SMS messages from the inbound API, with a filter for STOP
 * messages, status pills on each message and a button that suppresses the sender. InboundScreen
 * keeps the loaded rows, the next-page cursor, a loading flag and the filter in remembered Compose
 * state. Its load function either replaces the rows with the first page or appends the page at the
 * stored cursor. InboundRow.from turns each object of the response's data array into a row, and
 * fmtWhen formats that row's timestamp. A filter change, the refresh action and a suppression all
 * restart from the first page.
 */
package hu.elreno.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hu.elreno.app.R
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Prefs
import hu.elreno.app.ui.theme.BrandDark
import hu.elreno.app.ui.theme.BrandMuted
import hu.elreno.app.ui.theme.BrandPrimary
import hu.elreno.app.ui.theme.StatusError
import hu.elreno.app.ui.theme.StatusOk
import hu.elreno.app.ui.theme.StatusWarn

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InboundScreen(m: ContactsModel, prefs: Prefs) {
    val ctx = LocalContext.current
    // Rows are keyed by id in the list below, so ids must be unique across all appended pages,
    // because LazyColumn rejects duplicate keys.
    val rows = remember { mutableStateListOf<InboundRow>() }
    // Cursor of the following page; null means there are no more pages, which hides the more
    // button.
    var next by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var stopOnly by remember { mutableStateOf(false) }

    // With reset true, the cursor is left out, so the first page is requested, and the old rows
    // are cleared only after the response is read, so they stay visible until then. With reset
    // false, the stored cursor is sent and the page is appended. loading is cleared in finally, so
    // the footer recovers even when the request throws.
    fun load(reset: Boolean) {
        loading = true
        m.run {
            try {
                // "stop" carries 1 only while the filter is on and null otherwise, the cursor is
                // null on reset, and each request asks for 50 rows.
                val params = ApiClient.query("inbound", "stop" to stopOnly.takeIf { it }?.let { 1 },
                    "cursor" to next.takeIf { !reset }, "limit" to 50)
                val r = m.api.raw("GET", params)
                val arr = r.optJSONArray("data") ?: JSONArray()
                if (reset) rows.clear()
                // The whole page is mapped before addAll, so a row whose id fails getLong stops
                // the load without appending part of the page.
                rows.addAll((0 until arr.length()).map { InboundRow.from(arr.getJSONObject(it)) })
                // A JSON null, a missing or an empty next_cursor all leave next null and end
                // paging.
                next = if (r.isNull("next_cursor")) null else r.optString("next_cursor").takeIf { it.isNotEmpty() }
            } finally { loading = false }
        }
    }

    // (Re)load when the filter flips or the screen first appears.
    LaunchedEffect(stopOnly) { load(reset = true) }

    Column(Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.inbound_title), null, actions = {
            IconAction(Icons.Filled.Refresh, stringResource(R.string.refresh)) {
                load(reset = true)
            }
        })

        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // Tapping the chip that is already selected assigns the same value, so stopOnly does
            // not change and no reload runs. Tapping the other chip changes the key of the
            // LaunchedEffect and triggers a reload.
            FilterChip(selected = !stopOnly, onClick = { stopOnly = false }, label = InboundScreenLabels.allLabel)
            FilterChip(selected = stopOnly, onClick = { stopOnly = true }, label = InboundScreenLabels.stopOnlyLabel)
        }

        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            items(rows, key = { it.id }) { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
                    Avatar("", r.from, 40.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(fmtPhone(r.from), Modifier.weight(1f), color = BrandDark, fontWeight = FontWeight.SemiBold)
                            Text(fmtWhen(r.receivedAt), color = BrandMuted, fontSize = 12.sp)
                        }
                        Text(
                            if (r.purged) stringResource(R.string.inbound_purged) else r.text,
                            color = if (r.purged) BrandMuted else BrandDark, fontSize = 15.sp,
                        )
                        FlowRow(
                            modifier = Modifier.padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            r.listName?.let { Pill(stringResource(R.string.inbound_list, it), BrandPrimary) }
                            // A STOP message gets the stop badge instead of the suppressed badge,
                            // so at most one red pill appears here.
                            if (r.isStop || r.suppressed) Pill(stringResource(if (r.isStop) R.string.inbound_stop_suppressed else R.string.suppressed_badge), StatusError)
                            // Unknown states and null match no branch and show no pill.
                            when (r.webhookState) {
                                "failed" -> Pill(stringResource(R.string.webhook_failed), StatusError)
                                "pending" -> Pill(stringResource(R.string.webhook_pending), BrandMuted)
                                "delivered" -> Pill(stringResource(R.string.webhook_delivered), StatusOk)
                                "awaiting_credit" -> Pill(stringResource(R.string.webhook_awaiting_credit), StatusWarn)
                            }
                        }
                        if (r.canSuppress && !r.suppressed) {
                            // Suppresses the sender's number, sets a confirmation message, then
                            // reloads from the first page so the suppressed flags come fresh from
                            // the server.
                            TextButton(onClick = {
                                m.run { m.api.addSuppressions(listOf(r.from)); m.message = ctx.getString(R.string.suppress_done)
                                    load(reset = true) }
                            }, content = InboundScreenLabels.suppressLabel)
                        }
                    }
                }
                HorizontalDivider(color = BrandMuted.copy(alpha = 0.12f))
            }
            if (loading) item(content = InboundScreenLabels.loadingItem)
            // The empty item shows whenever no load is running and no rows are held, which
            // includes the moment before the first load starts.
            if (!loading && rows.isEmpty()) item(content = InboundScreenLabels.emptyItem)
            // The more button appears only between loads and only while a cursor remains; it asks
            // for the next page without clearing rows.
            if (!loading && next != null) item {
                TextButton(onClick = { load(reset = false) },
                    modifier = Modifier.fillMaxWidth(), content = InboundScreenLabels.moreLabel)
            }
        }

        // Only the exact value "all" picks inbound_filter_all; any other value shows
        // inbound_filter_known.
        InfoBox(stringResource(if (prefs.inboundMode == "all") R.string.inbound_filter_all else R.string.inbound_filter_known))
        Spacer(Modifier.size(8.dp))
    }
}

@Composable
private fun Pill(text: String, color: Color) {
    // Draws the text in the full color over a rounded background of the same color at 10% alpha.
    Text(
        text,
        Modifier.background(color.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Normalises the server timestamp to ISO-8601, converts it to Budapest time, and shows only HH:mm
 * when it falls on today's date there, otherwise the date and the time. Anything that still fails
 * to parse is shown as its first 16 characters.
 */
internal fun fmtWhen(s: String): String = try {
    // The space between date and time becomes 'T', and a trailing two-digit offset gets minutes,
    // so "<date> 10:05:00+02" becomes "<date>T10:05:00+02:00". An offset already written as
    // "+02:00" does not match the regex and is kept. OffsetDateTime.parse needs an offset, so a
    // string without one falls to the catch.
    val dt = OffsetDateTime.parse(s.replace(' ', 'T').replace(Regex("([+-]\\d{2})$"), "$1:00")).atZoneSameInstant(ZoneId.of("Europe/Budapest"))
    // "Today" is taken in the Budapest zone rather than the device zone, so the check agrees with
    // the converted time.
    if (dt.toLocalDate() == LocalDate.now(ZoneId.of("Europe/Budapest")))
        dt.format(DateTimeFormatter.ofPattern("HH:mm")) else
        dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
} catch (e: Exception) { s.take(16) }

/** One received SMS of `app/v1/inbound`. */
class InboundRow(
    val id: Long,
    val from: String,
    val receivedAt: String,
    /** "" when the text was purged. */
    val text: String,
    val purged: Boolean,
    val listName: String?,
    val isStop: Boolean,
    val suppressed: Boolean,
    /** failed, pending, delivered, awaiting_credit, or null. */
    val webhookState: String?,
    val canSuppress: Boolean,
) {
    companion object {
        // optString would turn a JSON null into the text "null".
        private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

        /**
         * Missing boolean fields read as false and a missing from or received_at as an empty
         * string; only id is required, and getLong throws when it is absent or not a number.
         */
        fun from(o: JSONObject) = InboundRow(
            id = o.getLong("id"),
            from = o.optString("from"),
            receivedAt = o.optString("received_at"),
            text = o.str("text") ?: "",
            purged = o.optBoolean("text_purged"),
            listName = o.str("list_name"),
            isStop = o.optBoolean("is_stop"),
            suppressed = o.optBoolean("suppressed"),
            webhookState = o.str("webhook_state"),
            canSuppress = o.optBoolean("can_suppress"),
        )
    }
}
