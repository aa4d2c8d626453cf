/*
 * Builds the screens for messages whose sending outcome is unknown: a banner for the campaign
 * list, a list of such messages, and a detail screen for one message. All data and navigation go
 * through CampaignsModel; loadUnknown fills unknownList and unknownCursor, openMessage fills msg,
 * and push and pop move between routes. The detail screen assembles a timeline from the message's
 * timestamps and the phone's journal parts. It then offers resend, confirm-sent or dismiss, each
 * behind a confirmation dialog. The decisions run through contacts.run with an error handler that
 * turns known refusal codes into a message and a reload.
 */
package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.OutMessage
import hu.elreno.app.net.ApiException
import hu.elreno.app.ui.Avatar
import hu.elreno.app.ui.Confirm
import hu.elreno.app.ui.GradientButton
import hu.elreno.app.ui.SectionLabel
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.fmtPhone
import hu.elreno.app.ui.maskPhone
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandSecondary
import hu.elreno.app.ui.theme.statusOk
import hu.elreno.app.ui.theme.statusUnknown
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The unknown-outcome screens' locale: upper-cased labels and dates. */
internal val HU: Locale = Locale.forLanguageTag("hu-HU")

/**
 * at may be null; unknown is false unless a caller sets it.
 */
private data class Step(val at: String?, val text: String, val unknown: Boolean = false)

/** Server time as "MMM d. HH:mm" in Budapest time; null when it cannot be parsed. */
internal fun fmtAt(s: String): String? =
    parseServerTime(s)?.format(DateTimeFormatter.ofPattern("MMM d. HH:mm", HU))

/**
 * The campaign list's note on unknown outcomes; `more` means only the first page was counted.
 */
@Composable
fun UnknownBanner(count: Int, more: Boolean, onClick: () -> Unit) {
    // The outer padding comes before the background, so the tint sits inside the margin. The click
    // area matches the tinted shape, and the inner 14dp padding lies within it.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(statusUnknown.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When more is true a "+" follows the formatted count, so a count of 25 reads as the
        // formatted 25 with "+" after it.
        Text(
            stringResource(R.string.unknown_banner, fmtCount(count) + if (more) "+" else ""),
            Modifier.weight(1f), color = statusUnknown, fontWeight = FontWeight.SemiBold,
        )
        // The icon has no content description; the text beside it carries the meaning.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = statusUnknown)
    }
}

/** Where a row's message stands: resent, still open for a decision, or closed. */
@Composable
internal fun DecisionChip(message: OutMessage) {
    // The first matching branch wins, so a message with resentAs set shows as resent even if
    // canResend is still true; anything that neither was resent nor can be resent is closed.
    val (labelRes, color) = when {
        message.resentAs != null -> R.string.unknown_chip_resent to brandSecondary
        message.canResend -> R.string.unknown_chip_open to statusUnknown
        else -> R.string.unknown_chip_closed to brandMuted
    }
    // The background is applied before the padding, so the tint also covers the padded area around
    // the label.
    Text(
        stringResource(labelRes),
        Modifier.background(color.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** Messages whose outcome is unknown, of one campaign or (campaignId null) of all. */
@Composable
fun UnknownListScreen(m: CampaignsModel, campaignId: Long?) {
    // The effect is keyed on campaignId, so switching campaigns starts a new load; a null id loads
    // across all campaigns.
    LaunchedEffect(campaignId) { m.loadUnknown(campaignId) }
    // The open campaign is preferred if its id matches, then the loaded campaign list is searched;
    // if neither has it, the name is null and no subtitle is shown.
    val campaignName = campaignId?.let { id -> (m.current?.takeIf { it.id == id } ?: m.campaigns?.find { it.id == id })?.name }
    val list = m.unknownList
    // The row helper is rebuilt only when the list reference changes; a null list gives it an
    // empty one.
    val rows = remember(list) { UnknownListScreenItem(list.orEmpty(), m) }
    Column(Modifier.fillMaxSize()) {
        TopBar(
            stringResource(R.string.unknown_title), { m.pop() },
            subtitle = campaignName?.let { stringResource(R.string.unknown_campaign, it) },
        )
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            item { Text(stringResource(R.string.unknown_explain), color = brandMuted) }
            item(content = UnknownScreenLabels.unknownNoteLambda)
            // null while the first page loads.
            when {
                // A null list means the first page has not arrived, an empty list means there is
                // nothing to show, and otherwise rows are keyed by message id so they keep their
                // identity when the list changes.
                list == null -> item {
                    Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) { CircularProgressIndicator() }
                }
                list.isEmpty() -> item { Text(stringResource(R.string.unknown_empty), Modifier.padding(vertical = 24.dp), color = brandMuted) }
                else -> items(list.size, key = { list[it].id }) { i -> with(rows) { Item(i) } }
            }
            // The button shows only while the model holds a cursor, and it asks for the next page
            // with more = true.
            if (m.unknownCursor != null) item {
                TextButton(
                    { m.loadUnknown(campaignId, more = true) }, Modifier.fillMaxWidth(),
                    content = UnknownScreenLabels.moreLambda,
                )
            }
        }
    }
}

/** Which confirmation is open on the message screen. */
private enum class Ask { NONE, RESEND, SENT, DISMISS }

/** The user text for a refused resend / confirm / dismiss; null for other errors. */
private fun refusal(code: String): Int? = when {
    // Any code starting with "already" maps to one text; the others must match exactly. Null tells
    // onError the failure was not a refusal, so it returns false.
    code.startsWith("already") -> R.string.unknown_err_already
    code == "not_resolvable" -> R.string.unknown_err_not_resolvable
    code == "not_unknown" -> R.string.unknown_err_not_unknown
    code == "suppressed" -> R.string.unknown_err_suppressed
    else -> null
}

/** The reason text for an error code, e.g. "sent_rc_4". */
private fun reasonText(code: String): Int = when {
    // Codes with the "sent_rc" prefix share one text that takes the code's suffix as its argument;
    // unknown codes fall back to reason_other.
    code == "device_revoked" -> R.string.reason_device_revoked
    code == "no_result_from_phone" -> R.string.reason_no_result_from_phone
    code == "no_sent_result" -> R.string.reason_no_sent_result
    code == "send_exception" -> R.string.reason_send_exception
    code.startsWith("sent_rc") -> R.string.reason_sent_rc
    else -> R.string.reason_other
}

/**
 * One message: its timeline, what this phone's journal knows of it, the reason, the text, and
 * the decisions (resend, confirm sent, dismiss) with links between a resend and its original.
 */
@Composable
fun MessageScreen(m: CampaignsModel, id: String) {
    val ctx = LocalContext.current
    val contacts = m.c
    // The message is requested again whenever the id changes, e.g. when a resend link pushes
    // another message.
    LaunchedEffect(id) { m.openMessage(id) }
    // A message left over from an earlier screen is ignored until the one for this id arrives, so
    // the spinner shows instead of wrong data.
    val msg = m.msg?.takeIf { it.id == id }
    // Re-read when the status changes; null when this phone never sent the message.
    val parts = remember(id, msg?.status) { loadJournalParts(ctx, id) }
    // This flag stays a MutableState object because it is handed to resendAndRefresh, while
    // resolving hands over a setter lambda; all three are keyed on id, so they reset for another
    // message.
    val resending = remember(id) { mutableStateOf(false) }
    var resolving by remember(id) { mutableStateOf(false) }
    var ask by remember(id) { mutableStateOf(Ask.NONE) }

    // A refused decision shows why and reloads the message; other errors take the usual way.
    val onError = { e: ApiException ->
        refusal(e.code)?.let { contacts.message = ctx.getString(it); m.openMessage(id) } != null
    }

    Column(Modifier.fillMaxSize()) {
        // The unknown-specific title is used only while the status is exactly "unknown".
        TopBar(
            stringResource(if (msg?.status == "unknown") R.string.unknown_one_title else R.string.message_title),
            { m.pop() }, subtitle = msg?.campaignName,
        )
        // return@Column leaves only this outer Column after drawing the spinner; the dialogs below
        // are skipped by the separate null check.
        if (msg == null) {
            Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) { CircularProgressIndicator() }
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty name is passed when there is no contact name.
                Avatar(msg.contactName.orEmpty(), msg.to, 44.dp)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    // The masked number stands in as the name, and the formatted full number is
                    // shown beneath it.
                    Text(msg.contactName ?: maskPhone(msg.to), color = brandDark, fontWeight = FontWeight.SemiBold)
                    Text(fmtPhone(msg.to), color = brandMuted, fontSize = 13.sp)
                }
            }

            SectionLabel(stringResource(R.string.unknown_what_happened))
            // Decides the wording of the resolved step: "sent" or "delivered" means it was
            // confirmed as sent, and any other status means it was dismissed.
            val resolvedSent = msg.status == "sent" || msg.status == "delivered"
            // Steps are listed in this order: queued, taken, sent, delivered, unknown, resolved.
            // Each one is added only when its data exists.
            val steps = buildList {
                add(Step(msg.createdAt, stringResource(R.string.unknown_step_queued)))
                if (msg.status != "queued") {
                    // The journal's epoch-millisecond takenAt becomes an ISO instant string so
                    // fmtAt formats it like the server times; without journal parts the step has
                    // no time.
                    add(Step(parts?.let { Instant.ofEpochMilli(it.takenAt).toString() }, stringResource(R.string.unknown_step_taken)))
                }
                msg.sentAt?.let { add(Step(it, stringResource(R.string.unknown_step_sent))) }
                msg.deliveredAt?.let { add(Step(it, stringResource(R.string.unknown_step_delivered))) }
                // Only an unknown message can be resolved, so a resolved one was unknown first.
                if (msg.status == "unknown" || msg.resolvedAt != null) {
                    // The unknown flag gives this step the statusUnknown dot instead of statusOk.
                    add(Step(msg.finalAt, stringResource(R.string.unknown_step_unknown), unknown = true))
                }
                // The resolving user's name is a format argument, and it is empty when the server
                // gives none.
                msg.resolvedAt?.let {
                    add(Step(it, stringResource(
                        if (resolvedSent) R.string.unknown_step_confirmed else R.string.unknown_step_dismissed,
                        msg.resolvedByUser.orEmpty(),
                    )))
                }
            }
            WhiteBox {
                steps.forEach { s ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(if (s.unknown) statusUnknown else statusOk, CircleShape))
                        Text(s.text, Modifier.weight(1f).padding(start = 12.dp), color = brandDark)
                        // A time is shown only when the step has one and fmtAt can parse it.
                        s.at?.let(::fmtAt)?.let { Text(it, color = brandMuted, fontSize = 13.sp) }
                    }
                }
            }

            // What this phone's journal recorded for the parts.
            parts?.let { p ->
                val silent = p.total - p.ok - p.failed - p.other
                // Parts with a count of zero are dropped. For example, with total 3, ok 1, failed
                // 0 and other 1, silent is 1 and three lines show, each against the total of 3.
                listOf(
                    R.string.unknown_parts_ok to p.ok, R.string.unknown_parts_failed to p.failed,
                    R.string.unknown_parts_unclear to p.other, R.string.unknown_parts_silent to silent,
                ).filter { it.second > 0 }.forEach { (res, n) ->
                    Text(stringResource(res, fmtCount(n), fmtCount(p.total)), color = brandDark)
                }
            }
            // The "sent_rc_" prefix is stripped for the argument, so "sent_rc_4" gives "4"; other
            // codes are passed whole.
            msg.errorCode?.let { code ->
                Text(stringResource(reasonText(code), code.removePrefix("sent_rc_")), color = brandMuted)
            }

            // A purged text is replaced by a muted notice.
            Text(
                msg.text ?: stringResource(R.string.unknown_text_purged),
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp),
                color = if (msg.text != null) brandDark else brandMuted,
            )

            // Only the first matching branch shows. A resent message links to its new copy; next
            // come a resend in progress, then the resend button, then the note that a purged
            // unknown message cannot be resent.
            when {
                msg.resentAs != null -> {
                    Text(stringResource(R.string.unknown_already_resent), color = brandMuted)
                    TextButton({ m.push(CRoute.Message(msg.resentAs)) }, content = UnknownScreenLabels.openNewLambda)
                }
                resending.value -> Text(stringResource(R.string.unknown_resending), color = brandMuted)
                msg.canResend -> GradientButton(stringResource(R.string.unknown_resend)) { ask = Ask.RESEND }
                msg.textPurged && msg.status == "unknown" -> Text(stringResource(R.string.unknown_cannot_resend_purged), color = brandMuted)
            }
            // This is independent of the branch above, so a resend that was itself resent shows
            // both links.
            if (msg.resendOf != null) {
                Text(stringResource(R.string.unknown_is_resend), color = brandMuted)
                TextButton({ m.push(CRoute.Message(msg.resendOf)) }, content = UnknownScreenLabels.openOriginalLambda)
            }
            // The two buttons are hidden while a resolve request runs, which blocks a second
            // submission.
            if (msg.canResolve && !resolving) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ ask = Ask.SENT }, Modifier.weight(1f), content = UnknownScreenLabels.confirmSentLambda)
                    TextButton({ ask = Ask.DISMISS }, Modifier.weight(1f), content = UnknownScreenLabels.dismissLambda)
                }
            }
            Spacer(Modifier.size(24.dp))
        }
    }

    // Every dialog needs the loaded message, so nothing more is drawn until it arrives.
    if (msg == null) return
    when (ask) {
        Ask.NONE -> Unit
        // ask is reset first, so the dialog closes before the request starts; resending is set so
        // the in-progress text replaces the button.
        Ask.RESEND -> Confirm(
            stringResource(R.string.unknown_resend), stringResource(R.string.unknown_resend_confirm),
            stringResource(R.string.unknown_resend_yes),
            onDismiss = { ask = Ask.NONE },
            onConfirm = {
                ask = Ask.NONE
                resending.value = true
                contacts.run(onError) { resendAndRefresh(contacts, msg, ctx, m, resending) }
            },
        )
        // Confirm-sent and dismiss share one dialog, and each string is chosen by which of the two
        // was asked.
        Ask.SENT, Ask.DISMISS -> {
            val sent = ask == Ask.SENT
            Confirm(
                stringResource(if (sent) R.string.unknown_confirm_sent else R.string.unknown_dismiss),
                stringResource(if (sent) R.string.unknown_confirm_sent_text else R.string.unknown_dismiss_text),
                stringResource(if (sent) R.string.unknown_confirm_sent_yes else R.string.unknown_dismiss_yes),
                onDismiss = { ask = Ask.NONE },
                onConfirm = {
                    ask = Ask.NONE
                    resolving = true
                    contacts.run(onError) { resolveMessage(sent, contacts, msg, m, ctx) { resolving = it } }
                },
            )
        }
    }
}
