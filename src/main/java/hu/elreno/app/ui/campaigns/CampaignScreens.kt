package hu.elreno.app.ui.campaigns

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.campaigns.CampaignsModel
import java.time.ZoneId
import java.util.Locale

private val BUDAPEST: ZoneId = ZoneId.of("Europe/Budapest")
private val HU: Locale = Locale.forLanguageTag("hu-HU")

@Composable
fun CampaignsTab(m: CampaignsModel, onAuthLost: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the flag, so onAuthLost fires once each time authLost turns true, not on every
    // recomposition.
    LaunchedEffect(m.c.authLost) { if (m.c.authLost) onAuthLost() }
    // showSnackbar suspends until the snackbar is dismissed, so message is cleared only after it
    // was shown. A new message arriving meanwhile restarts this effect and replaces the current
    // one. Setting null re-runs the effect as a no-op.
    LaunchedEffect(m.c.message) {
        m.c.message?.let { snackbar.showSnackbar(it); m.c.message = null }
    }

    // Enabled only when there is a screen to pop, so system back on the root route is left to the
    // enclosing handler.
    BackHandler(enabled = m.stack.size > 1) { m.pop() }

    Box(Modifier.fillMaxSize()) {
        when (val r = m.route) {
            CRoute.List -> CampaignListScreen(m)
            is CRoute.Edit -> CampaignEditScreen(m, r.id)
            is CRoute.Preview -> CampaignPreviewScreen(m, r.id)
            is CRoute.Detail -> CampaignDetailScreen(m, r.id)
            CRoute.NoCredit -> NoCreditScreen(m)
            is CRoute.Unknown -> UnknownListScreen(m, r.campaignId)
            is CRoute.Message -> MessageScreen(m, r.id)
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// 1. Campaign list
// ═══════════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CampaignListScreen(m: CampaignsModel) {
    val c = m.c
    var deleting by remember { mutableStateOf<Campaign?>(null) }
    PullToRefreshBox(
        isRefreshing = c.campaignsLoading,
        onRefresh = { m.loadCampaigns() },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text("Kampányok") },
                actions = { IconButton(onClick = { m.loadCampaigns() }) { Icon(Icons.Filled.Refresh, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    if (!c.creditKnown) {
                        Text("Egyenleg nem érhető el...", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Egyenleg: ${formatCredits(c.creditBalance)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(4.dp))
                }
                item {
                    // An unknown balance is treated like zero or less, and goes to the no-credit
                    // screen instead of the create form.
                    Button(onClick = {
                        if (!c.creditKnown || c.creditBalance <= 0.0) m.startNoCredit() else m.startCreate()
                    }, modifier = Modifier.fillMaxWidth()) { Text("Új kampány indítása") }
                }
                // The empty-state text is held back while loading, so an empty list during a
                // refresh shows no "no campaigns" line.
                if (c.campaigns.isEmpty() && !c.campaignsLoading) {
                    item { Text("Nincsenek kampányok...", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                } else {
                    // Rows are keyed by id, so ids must be unique: LazyColumn rejects duplicate
                    // keys.
                    items(c.campaigns, key = { it.id }) { camp ->
                        CampaignRow(camp, onClick = { m.openCampaign(camp.id) }, onDelete = { deleting = camp })
                    }
                }
            }
        }
    }

    // The pending campaign is captured here. The dialog is cleared before deleteCampaign runs, so
    // it closes even if the delete takes time.
    deleting?.let { camp ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Kampány törlése") },
            text = { Text("Biztosan törlöd a \"${camp.name}\" kampányt?") },
            confirmButton = {
                TextButton(onClick = { deleting = null; m.deleteCampaign(camp) }) { Text("Törlés") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Mégse") } },
        )
    }
}

@Composable
private fun CampaignRow(camp: Campaign, onClick: () -> Unit, onDelete: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(camp.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                StatusBadge(camp.status)
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Delete, "Törlés", tint = MaterialTheme.colorScheme.error)
                }
            }
            Text(camp.channel.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Stats are read by position 0..5: recipients, delivered, opened, clicked, errors,
            // waiting. Any positive entry requires at least six entries, or indexing throws.
            if (camp.stats.any { it > 0 }) {
                Spacer(Modifier.height(4.dp))
                Text("${camp.stats[0]} címzett | ${camp.stats[1]} kézb. | ${camp.stats[2]} nyílt | ${camp.stats[3]} kl.", style = MaterialTheme.typography.bodySmall)
                Text("${camp.stats[4]} hiba | ${camp.stats[5]} várakozik", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Unlisted statuses get the red error colours with the raw status capitalised, e.g. "failed"
    // shows "Failed".
    val (bg, fg, label) = when (status) {
        "draft" -> Triple(Color(0xFFEEEEEE), Color(0xFF616161), "Tervezet")
        "scheduled" -> Triple(Color(0xFFBBDEFB), Color(0xFF1565C0), "Ütemezett")
        "sending" -> Triple(MaterialTheme.colorScheme.primary, Color.White, "Küldés alatt")
        "completed" -> Triple(Color(0xFFC8E6C9), Color(0xFF2E7D32), "Kész")
        else -> Triple(Color(0xFFFFCDD2), Color(0xFFC62828), status.replaceFirstChar { it.uppercase() })
    }
    Text(label, modifier = Modifier.background(bg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = fg, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
}

fun Double.sgn(): Int = when { this > 0 -> 1; this < 0 -> -1; else -> 0 }

fun formatCredits(v: Double): String {
    // A fixed en-US locale keeps '.' as the separator, so the trims work whatever the device
    // locale. The value is rounded to four places, then trailing zeros and a bare point are
    // dropped. For example 12.5 gives "12.5000" and then "12.5", and 3.0 gives "3." and then "3".
    // Zero trims only to the '.', so it shows as "0".
    val s = String.format(Locale("en", "US"), "%.4f", v).trimEnd('0').trimEnd('.')
    return s
}

// ═══════════════════════════════════════════════════════════════════════════════
// 2. Create / edit campaign form
// ═══════════════════════════════════════════════════════════════════════════════
