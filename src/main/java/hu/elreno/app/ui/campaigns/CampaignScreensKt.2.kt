package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import hu.elreno.app.ui.Confirm
import hu.elreno.app.ui.SectionLabel
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandSecondary
import hu.elreno.app.ui.theme.statusError
import hu.elreno.app.ui.theme.statusOk
import hu.elreno.app.ui.theme.statusUnknown
import kotlinx.coroutines.delay

// Kampány részletei: állapot, számlálók, üzenet és lemondás.
@Composable
private fun CampaignDetailScreen(model: CampaignsModel, id: Long) {
    val context = LocalContext.current
    val contacts = model.c
    var confirm by remember { mutableStateOf(false) }
    LaunchedEffect(id) { model.open(id) }
    // model.current may still hold a previously opened campaign until open(id) finishes, so it
    // only counts as loaded when its id matches; otherwise the spinner shows.
    val c = model.current?.takeIf { it.id == id }
    // Élő állapot: amíg fut vagy ütemezett, 10 másodpercenként lekérdezzük (utána leáll).
    LaunchedEffect(id, c?.status) {
        while (c?.status == "running" || c?.status == "scheduled") {
            delay(10_000)
            model.open(id) // frissíti a nézetet
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(c?.name ?: "", back = { model.pop() },
            subtitle = c?.segmentName ?: c?.listName)
        if (c == null) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Stops the layout here while loading, so the top bar shows an empty title and nothing
            // below the spinner.
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusChip(c.status)
                Spacer(Modifier.size(8.dp))
                fmtWhen(c)?.let { Text(it, color = brandMuted) }
            }
            WhiteBox {
                val keys = listOf("queued", "sending", "sent", "delivered", "failed", "unknown", "expired", "cancelled")
                // Only nonzero counters are listed; if every counter is zero, a single queued row
                // with 0 is shown so the box is never empty.
                val shown = keys.filter { (c.counts[it] ?: 0) > 0 }.ifEmpty { listOf("queued") }
                for (k in shown) {
                    val isUnknown = k == "unknown"
                    // Only the unknown row is clickable and opens the unknown-recipients route for
                    // this campaign.
                    Row(Modifier.then(if (isUnknown)
                            Modifier.fillMaxWidth().clickable { model.push(CRoute.Unknown(c.id)) }
                        else Modifier.fillMaxWidth())
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(countColor(k), CircleShape))
                        Text(stringResource(countLabel(k)), Modifier.weight(1f).padding(start = 12.dp), color = brandDark)
                        Text(fmtCount(c.counts[k] ?: 0), color = brandDark, fontWeight = FontWeight.Bold)
                        if (isUnknown) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                stringResource(R.string.unknown_open), Modifier.padding(start = 4.dp),
                                tint = brandMuted)
                        }
                    }
                }
            }
            c.recipients?.let { n ->
                val credits = when {
                    // Net credits take precedence and show the refund as 0 when absent; a
                    // cancelled campaign without net figures shows only the refund note, and
                    // otherwise the charged amount is shown if known.
                    c.creditsNet != null -> " · " + stringResource(R.string.campaign_credits_net,
                        fmtCredits(c.creditsNet!!), fmtCredits(c.creditsRefunded ?: 0.0))
                    c.status == "cancelled" -> " · " + stringResource(R.string.campaign_credits_refunded)
                    c.creditsCharged != null -> " · " + stringResource(R.string.campaign_credits_charged, fmtCredits(c.creditsCharged!!))
                    else -> ""
                }
                Text(stringResource(R.string.campaign_recipients_n, fmtCount(n)) + credits,
                    color = brandMuted)
            }
            SectionLabel(stringResource(R.string.campaign_message))
            Text(c.template, color = brandDark,
                modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp))
            if (c.status == "running" || c.status == "scheduled") {
                OutlinedButton(onClick = { confirm = true }, modifier = Modifier.fillMaxWidth(),
                    border = BorderStroke(2.dp, statusError)) {
                    Text(stringResource(R.string.campaign_cancel))
                }
                Text(stringResource(R.string.campaign_cancel_note), color = brandMuted, fontSize = 12.sp)
            }
            Spacer(Modifier.size(24.dp))
        }
    }
    // Drawn outside the Column so the dialog overlays the whole screen; c must be loaded because
    // the text and the cancel call need it.
    if (confirm && c != null) {
        Confirm(stringResource(R.string.campaign_cancel),
            stringResource(R.string.campaign_cancel_text, c.name),
            stringResource(R.string.campaign_cancel), onDismiss = { confirm = false }) {
            // The dialog closes before the request starts, so it cannot be confirmed twice.
            confirm = false
            contacts.run(onError = { e ->
                if (e.code == "not_cancellable") {
                    contacts.setMessage(e.message)
                    model.open(id)
                    true
                } else false
            }) { model.cancel(context, contacts, c) }
        }
    }
}

/**
 * Unrecognised keys fall back to the in-progress colour.
 */
public fun countColor(k: String): Color = when (k) {
    "expired", "failed" -> statusError
    "unknown" -> statusUnknown
    "delivered" -> statusOk
    "sent" -> statusOk
    "cancelled" -> brandMuted
    else -> brandSecondary // queued, sending — folyamatban
}

/**
 * Unrecognised keys fall back to the cancelled label.
 */
public fun countLabel(k: String): Int = when (k) {
    "cancelled" -> R.string.count_cancelled
    "queued" -> R.string.count_queued
    "sending" -> R.string.count_sending
    "sent" -> R.string.count_sent
    "delivered" -> R.string.count_delivered
    "failed" -> R.string.count_failed
    "expired" -> R.string.count_expired
    "unknown" -> R.string.count_unknown
    else -> R.string.count_cancelled
}
