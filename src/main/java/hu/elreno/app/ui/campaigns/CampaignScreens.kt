/*
 * Jetpack Compose screens for the campaigns tab, driven by a CampaignsModel whose route stack
 * decides which screen shows and whose push, pop and popTo calls do all navigation. The list loads
 * campaigns and opens the form. The form saves a campaign through the model, which fills
 * model.current and model.plan. The preview reads that plan and starts or schedules the send, then
 * rebuilds the stack as list plus detail. The detail screen polls a running or scheduled campaign.
 * Shared state lives in the model and its contacts model c: busy, current, plan, billing, the
 * snackbar message and the auth-lost flag. Server-time parsing and credit formatting helpers close
 * the file.
 */
package hu.elreno.app.ui.campaigns

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.campaigns.CampaignPlan
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.SmsText
import hu.elreno.app.campaigns.renderTemplate
import hu.elreno.app.campaigns.saveCampaign
import hu.elreno.app.campaigns.startCampaign
import hu.elreno.app.contacts.Contact
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.store.Prefs
import hu.elreno.app.ui.Confirm
import hu.elreno.app.ui.GradientButton
import hu.elreno.app.ui.IconAction
import hu.elreno.app.ui.InfoBox
import hu.elreno.app.ui.SectionLabel
import hu.elreno.app.ui.SimplePicker
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.maskPhone
import hu.elreno.app.ui.theme.BrandDark
import hu.elreno.app.ui.theme.BrandGradient
import hu.elreno.app.ui.theme.BrandMuted
import hu.elreno.app.ui.theme.BrandPrimary
import hu.elreno.app.ui.theme.StatusError
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.brandSecondary
import hu.elreno.app.ui.theme.statusError
import hu.elreno.app.ui.theme.statusOk
import hu.elreno.app.ui.theme.statusUnknown
import hu.elreno.app.ui.theme.statusWarn
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor
import kotlin.text.Regex
import kotlinx.coroutines.delay

/**
 * Every wall-clock value here uses this fixed zone rather than the device zone: displayed send
 * times, the default name, the default schedule date and the sendAt sent to the server.
 */
private val BUDAPEST: ZoneId = ZoneId.of("Europe/Budapest")
// HU, the fixed Hungarian locale (separators do not follow the device locale), is declared once
// for the package, in UnknownScreens.kt.

@Composable
fun CampaignsTab(m: CampaignsModel, onAuthLost: () -> Unit) {
    // Remembered so the same host survives recompositions and route changes inside this tab.
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the flag, so the callback fires once when authLost turns true. It fires again only
    // after the flag changes back and forth.
    LaunchedEffect(m.c.authLost) { if (m.c.authLost) onAuthLost() }
    // showSnackbar suspends until the snackbar is dismissed, and the message is cleared only after
    // that, so the same text can be posted again later. A new message posted while one is showing
    // changes the key, which cancels this effect and its snackbar. Setting the message to null
    // relaunches the effect, which then does nothing.
    LaunchedEffect(m.c.message) {
        m.c.message?.let { snackbar.showSnackbar(it); m.c.message = null }
    }

    // Enabled only above the root screen. With a single route on the stack, back falls through to
    // the default system handling.
    BackHandler(enabled = m.stack.size > 1) { m.pop() }

    Box(Modifier.fillMaxSize()) {
        // Exactly one screen is composed, chosen from the current route. Edit with a null id means
        // a new campaign. Unknown carries an optional campaign id.
        when (val r = m.route) {
            CRoute.List -> CampaignListScreen(m)
            is CRoute.Edit -> CampaignEditScreen(m, r.id)
            is CRoute.Preview -> CampaignPreviewScreen(m, r.id)
            is CRoute.Detail -> CampaignDetailScreen(m, r.id)
            CRoute.NoCredit -> NoCreditScreen(m)
            is CRoute.Unknown -> UnknownListScreen(m, r.campaignId)
            is CRoute.Message -> MessageScreen(m, r.id)
        }
        // Declared after the routed screen so it draws on top of it, anchored at the bottom.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// Campaign list
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
private fun CampaignListScreen(model: CampaignsModel) {
    // Keyed on Unit, so it loads each time the list enters composition. Because the route switch
    // swaps screens, that includes every return from a pushed screen.
    LaunchedEffect(Unit) { model.load() }
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TopBar(
                stringResource(R.string.campaigns_title),
                null,
                actions = {
                    IconAction(Icons.Filled.Refresh, stringResource(R.string.refresh)) { model.load() }
                },
            )
            // The banner appears only while the open count is positive. Its route carries null, so
            // the unknown list is not tied to one campaign.
            if (model.unknownOpen > 0) {
                UnknownBanner(model.unknownOpen, model.unknownMore) { model.push(CRoute.Unknown(null)) }
            }
            val campaigns = model.campaigns
            // Three states: null means not loaded yet (spinner), an empty list shows the empty
            // hint, anything else shows the scrolling list.
            when {
                campaigns == null -> Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The empty state shows a title and a hint, stacked 8 dp apart.
                campaigns.isEmpty() -> Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(stringResource(R.string.campaigns_empty), color = brandDark, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.campaigns_empty_hint), color = brandMuted)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 16.dp, end = 16.dp, bottom = 96.dp,
                    ),
                ) {
                    // Items are keyed by campaign id so rows keep their identity when a reload
                    // reorders the list. The 96 dp bottom padding above lets the last row scroll
                    // clear of the floating button.
                    items(campaigns, key = { it.id }) { campaign ->
                        CampaignRow(
                            c = campaign,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                                .clickable(onClick = CampaignOpenAction(model, campaign)),
                        )
                    }
                }
            }
        }
        // FAB – the New campaign button.
        FloatingActionButton(
            onClick = {
                model.current = null
                model.plan = null
                model.push(CRoute.Edit(null))
            },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = brandPrimary,
            contentColor = Color.White,
        ) {
            // The button's click clears model.current and model.plan before pushing Edit(null).
            // The preview only refreshes its plan when model.plan is null, so a stale plan from an
            // earlier campaign would otherwise be shown.
            Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.campaign_new))
        }
    }
}

/**
 * One campaign row: name, audience · recipients · send time, and the status chip.
 */
@Composable
internal fun CampaignRow(c: Campaign, modifier: Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted column takes the remaining width, so the status chip keeps its size at the end
        // and long names are ellipsized instead.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = c.name,
                color = brandDark,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Parts are joined with " · " and null parts are dropped. A segment name wins over the
            // list name. For example, no segment, list "VIP", 1200 recipients and no parseable
            // time gives the list name followed by the recipients text only.
            Text(
                text = listOfNotNull(
                    c.segmentName ?: c.listName,
                    c.recipients?.let {
                        stringResource(R.string.campaign_recipients_n, fmtCount(it))
                    },
                    fmtWhen(c)
                ).joinToString(" · "),
                color = brandMuted,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Same chip used on the detail screen, so status colors match in both places.
        StatusChip(c.status)
    }
}

/**
 * Small tinted label for a campaign status; unknown statuses are shown as draft.
 */
@Composable
private fun StatusChip(s: String) {
    // Unrecognized status strings fall back to the draft label and color, so a new server status
    // never breaks the row.
    val (labelRes, color) = when (s) {
        "running" -> R.string.cstatus_running to statusWarn
        "scheduled" -> R.string.cstatus_scheduled to brandSecondary
        "draft" -> R.string.cstatus_draft to brandMuted
        "done" -> R.string.cstatus_done to statusOk
        "cancelled" -> R.string.cstatus_cancelled to statusError
        else -> R.string.cstatus_draft to brandMuted
    }
    // The background is the label's own color at 10% alpha, so each status is tinted consistently.
    Text(
        text = stringResource(labelRes),
        modifier = Modifier
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Send time to show: scheduled campaigns prefer the planned run time, others the start time. */
private fun fmtWhen(c: Campaign): String? {
    // Scheduled campaigns prefer sendAt and fall back to startedAt. All other statuses prefer
    // startedAt. If neither is set, the function returns null and the row omits the time.
    val raw = when (c.status) {
        "scheduled" -> c.sendAt ?: c.startedAt
        else -> c.startedAt ?: c.sendAt
    } ?: return null
    // An unparseable timestamp also yields null rather than an exception.
    val local = parseServerTime(raw) ?: return null
    // Formatted with the HU locale, so month abbreviations and the trailing dot after the day
    // follow Hungarian style.
    return local.format(DateTimeFormatter.ofPattern("MMM d. HH:mm", HU))
}

/**
 * Parses the server's "yyyy-MM-dd HH:mm:ss+HH" timestamp. The bare hour offset is
 * expanded to "+HH:00" so it can be parsed, and the instant is converted to Budapest
 * local time. Returns null if the value cannot be parsed.
 */
fun parseServerTime(s: String): LocalDateTime? = try {
    // The space becomes 'T' and a trailing two-digit offset gains ":00". For example
    // "…06:30:00+00" becomes "…T06:30:00+00:00". A value that already ends with a full "+HH:MM"
    // offset has no sign before its last two digits, so it is left as is.
    val norm = s.replace(' ', 'T').replace(Regex("([+-]\\d{2})$"), "$1:00")
    // Converts the same instant to Budapest. The example above reads 08:30 in summer and 07:30 in
    // winter. Any parse failure is caught below and returns null.
    OffsetDateTime.parse(norm).atZoneSameInstant(BUDAPEST).toLocalDateTime()
} catch (_: Exception) { null }


@Composable
private fun StatusBadge(status: String) {
    val (bg, fg, label) = when (status) {
        "draft" -> Triple(Color(0xFFEEEEEE), Color(0xFF616161), "Tervezet")
        "scheduled" -> Triple(Color(0xFFBBDEFB), Color(0xFF1565C0), "Ütemezett")
        "sending" -> Triple(MaterialTheme.colorScheme.primary, Color.White, "Küldés alatt")
        "completed" -> Triple(Color(0xFFC8E6C9), Color(0xFF2E7D32), "Kész")
        else -> Triple(Color(0xFFFFCDD2), Color(0xFFC62828), status.replaceFirstChar { it.uppercase() })
    }
    Text(label, modifier = Modifier.background(bg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = fg, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
}

/**
 * Returns 1, -1 or 0. NaN fails both comparisons, so it gives 0.
 */
fun Double.sgn(): Int = when { this > 0 -> 1; this < 0 -> -1; else -> 0 }

fun formatCredits(v: Double): String {
    // Formats with four decimals in a fixed US locale, then strips trailing zeros and a bare
    // point. For example 1.5 gives "1.5000", then "1.5". 2.0 gives "2.0000", then "2.", then "2".
    // 0.0 gives "0".
    return String.format(Locale("en", "US"), "%.4f", v).trimEnd('0').trimEnd('.')
}

// ═══════════════════════════════════════════════════════════════════════════════
// Create / edit campaign form
// ═══════════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CampaignEditScreen(model: CampaignsModel, editId: Long?) {
    // c is the contacts-side model, which owns the lists, segments, fields, API client and message
    // state used here.
    val c = model.c
    // The stored campaign is used only when it is the one being edited. With a null editId, or a
    // different current id, the form starts empty.
    val existing = model.current?.takeIf { editId != null && it.id == editId }

    // The edit screen needs the client's lists + segments
    LaunchedEffect(Unit) {
        // Lists are fetched only if they have never been loaded. Later visits reuse the cached
        // value.
        if (c.lists == null) c.loadLists()
    }
    // audiences = lists + their segments, flattened
    val audiences = c.lists.orEmpty().flatMap { l ->
        listOf(Audience(l.id, null, l.name, l.contactCount)) +
            c.segments[l.id].orEmpty().map {
                // Each list is followed by its own segments, labeled "segment (list)". A segment's
                // count may be missing, and the label then shows no count.
                Audience(l.id, it.id, "${it.name} (${l.name})", c.segmentCounts[it.id])
            }
    }
    // Keyed on the audience count, so the initial selection is computed again when lists or
    // segments arrive. It picks the entry matching the campaign's list and segment, or else the
    // first audience, or null when there are none.
    val audState = remember(audiences.size) {
        mutableStateOf(
            audiences.firstOrNull {
                existing != null && it.listId == existing.listId && it.segmentId == existing.segmentId
            } ?: audiences.firstOrNull()
        )
    }
    var aud by audState
    // A new campaign gets a timestamped default name. An existing one keeps its name.
    val nameState = remember { mutableStateOf(existing?.name ?: defaultName()) }
    var name by nameState
    // Held as TextFieldValue rather than a String so the cursor position is available to the field
    // inserter below.
    val templateState = remember { mutableStateOf(TextFieldValue(existing?.template ?: "")) }
    var template by templateState
    // The first contact of the chosen audience, used only to render the live preview.
    var sample by remember { mutableStateOf<Contact?>(null) }
    val errorsState = remember { mutableStateOf(emptyMap<String, String>()) }
    var errors by errorsState
    var showDelete by remember { mutableStateOf(false) }

    // Changing to a segment of the same list keeps listId, so fields are not fetched again.
    val listId = aud?.listId
    // Ensure fields for the selected list (for the inserter + preview)
    LaunchedEffect(listId) { listId?.let { c.loadFields(it) } }
    // Sample for the preview
    LaunchedEffect(aud) {
        // With no audience selected, the effect leaves the previous sample in place.
        val a = aud ?: return@LaunchedEffect
        // Re-runs whenever the audience changes. Any failure leaves the sample null, and the
        // preview then renders without contact data.
        sample = try {
            c.api.contacts(a.listId, null, a.segmentId, null, 1).data.firstOrNull()
        } catch (e: Exception) { null }
    }

    // Custom fields of the selected list, or an empty list while loading or when no audience is
    // selected.
    val fields = listId?.let { c.fields[it] }.orEmpty()
    // Recomputed on every recomposition, so the length and part counts below follow each
    // keystroke.
    val previewText = renderTemplate(template.text, sample, fields)
    // The analysis supplies the encoding flag, the character units and the part count for the two
    // labels below.
    val enc = SmsText.analyze(previewText)

    Column(Modifier.fillMaxSize()) {
        TopBar(
            title = stringResource(if (existing == null) R.string.campaign_new else R.string.campaign_edit),
            onBack = { model.pop() },
            true,
            actions = {
                if (existing != null) {
                    // Delete is offered only when editing a stored campaign.
                    TextButton(onClick = { showDelete = true }) {
                        Icon(Icons.Default.Delete, stringResource(R.string.delete))
                    }
                }
            }
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionLabel(stringResource(R.string.campaign_recipients))
            WhiteBox {
                Box(Modifier.padding(10.dp)) {
                    // Without any list, the picker is replaced by a hint, and the preview button
                    // stays disabled because aud is null.
                    if (audiences.isEmpty()) {
                        Text(
                            stringResource(R.string.campaign_no_lists),
                            color = brandMuted
                        )
                    } else {
                        // Labels are built in the same order as audiences, so the picked index
                        // maps straight back to audiences[it]. The current label is empty when
                        // nothing is selected.
                        SimplePicker(
                            aud?.let {
                                it.label + (it.count?.let { n -> " · " + fmtCount(n) } ?: "")
                            } ?: "",
                            audiences.map {
                                it.label + (it.count?.let { n -> " · " + fmtCount(n) } ?: "")
                            }
                        ) { aud = audiences[it] }
                    }
                }
            }

            SectionLabel(stringResource(R.string.campaign_message))
            // The field turns red and shows the message when the error map has a "template" entry,
            // which comes from local checks or from a server field error.
            OutlinedTextField(
                value = template,
                onValueChange = { template = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                placeholder = CampaignScreenLabels.messageHintLambda,
                isError = errors.containsKey("template"),
                supportingText = errors["template"]?.let { { Text(it) } }
            )
            Row(verticalAlignment = Alignment.Top) {
                // Left side shows units with the GSM or Unicode wording, and the right side shows
                // how many SMS parts the rendered sample needs.
                Text(
                    stringResource(
                        if (enc.gsm7) R.string.campaign_len_gsm else R.string.campaign_len_ucs,
                        enc.units
                    ),
                    Modifier.weight(1f),
                    color = brandMuted, fontSize = 13.sp
                )
                Text(
                    stringResource(R.string.campaign_parts, enc.parts),
                    color = brandDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }

            // Field inserter
            SectionLabel(stringResource(R.string.campaign_insert_field))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                (listOf(
                    stringResource(R.string.field_name),
                    stringResource(R.string.field_phone)
                ) + fields.map { it.label }).forEach { tag ->
                    val token = "{{$tag}}"
                    // Each chip inserts its {{label}} token: the name and phone tokens first, then
                    // the list's own field labels.
                    Text(
                        token,
                        modifier = Modifier
                            .background(brandSecondary.copy(0.08f), RoundedCornerShape(10.dp))
                            .clickable {
                                // Inserts at the selection start, clamped into the text, and
                                // leaves any selected text in place. For example "Hi !" with the
                                // cursor at 3 and token "{{x}}" gives "Hi {{x}}!" with the cursor
                                // at 8, just after the token.
                                val t = template.text
                                val pos = template.selection.start.coerceIn(0, t.length)
                                template = TextFieldValue(
                                    t.substring(0, pos) + token + t.substring(pos),
                                    TextRange(pos + token.length)
                                )
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = brandPrimary, fontSize = 14.sp
                    )
                }
            }

            // A fixed note shown under the inserter.
            InfoBox(stringResource(R.string.campaign_parts_note))

            // Name
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.campaign_name)) },
                isError = errors.containsKey("name"),
                supportingText = errors["name"]?.let { { Text(it) } },
                singleLine = true
            )

            // Disabled while busy or when audience, text or name is missing. The click still
            // repeats the checks so the inline error keys are filled before saving.
            GradientButton(
                text = stringResource(
                    if (model.busy) R.string.campaign_checking else R.string.campaign_preview
                ),
                enabled = !model.busy && aud != null &&
                    template.text.isNotBlank() && name.isNotBlank(),
                onClick = {
                    // Re-validate so the inline error keys show
                    val errs = mutableMapOf<String, String>()
                    if (name.isBlank()) errs["name"] = "A megnevezés kötelező."
                    if (template.text.isBlank()) errs["template"] = "Az üzenet szövege kötelező."
                    if (aud == null) errs["list_id"] = "Válassz címzetteket."
                    if (errs.isNotEmpty()) {
                        // Any local error stops here. Nothing is sent, and the map drives the red
                        // fields.
                        errors = errs
                        return@GradientButton
                    }
                    saveCampaign(model, existing, audState, errorsState, nameState, templateState)
                }
            )
            Spacer(Modifier.size(24.dp))
        }
    }

    // The dialog needs both the flag and a stored campaign. Confirming closes it before running
    // the delete action.
    if (showDelete && existing != null) {
        Confirm(
            title = stringResource(R.string.campaign_delete),
            text = stringResource(R.string.campaign_delete_text, existing.name),
            confirmLabel = stringResource(R.string.delete),
            onDismiss = { showDelete = false },
            onConfirm = { showDelete = false; c.run { deleteCampaignAction(c, existing, model) } }
        )
    }
}

private fun readAudience(state: MutableState<Audience?>): Audience? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readEditorValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun readContact(state: MutableState<Contact?>): Contact? = state.value

private fun readFieldErrors(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/** Beszúrja a szöveget a kurzorhoz (vagy a kijelölés fölé). */
private fun insertAtSelection(
    text: String,
    state: MutableState<TextFieldValue>,
) {
    val field = readEditorValue(state)
    val selection = field.selection
    val before = field.text.substring(0, selection.min)
    val after = field.text.substring(selection.max)
    val newText = before + text + after
    setFieldValue(
        state,
        TextFieldValue(text = newText, selection = TextRange(selection.min + text.length)),
    )
}

/**
 * Called with the form's state objects rather than values so it can write errors back into the
 * form.
 */
private fun saveCampaign(
    campaignsModel: CampaignsModel,
    existing: Campaign?,
    audience: MutableState<Audience?>,
    fieldErrors: MutableState<Map<String, String>>,
    name: MutableState<String>,
    template: MutableState<TextFieldValue>,
) {
    // With no audience selected, nothing is saved.
    val target = readAudience(audience) ?: return
    // Old errors are cleared before the request, so only the new response's errors show.
    setFieldErrors(fieldErrors, emptyMap())
    campaignsModel.saveAndPreview(
        id = existing?.id,
        name = readText(name).trim(),
        listId = target.listId,
        segmentId = target.segmentId,
        template = readEditorValue(template).text.trim(),
    ) { err ->
        val isFieldError = err.http == 422 || err.code == "not_editable"
        if (isFieldError) {
            setFieldErrors(
                fieldErrors,
                err.fields.ifEmpty { mapOf("template" to (err.message ?: err.code)) },
            )
        }
        isFieldError
    }
}

private fun launchPreview(
    contactsModel: ContactsModel,
    previewRequested: MutableState<Boolean>,
    existing: Campaign?,
    campaignsModel: CampaignsModel,
) {
    writeFlag(previewRequested, false)
    contactsModel.run {
        existing?.let { campaignsModel.refreshPlan(it.id) }
    }
}

/**
 * For example, at 09:05 Budapest time the name ends in "… 09:05", prefixed with "KörSMS ".
 */
private fun defaultName(): String =
    "KörSMS " + LocalDateTime.now(BUDAPEST).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

private fun selectedIndex(state: MutableIntState) = state.intValue
private fun isScheduled(state: MutableState<Boolean>) = state.value
private fun setScheduled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun scheduleDate(state: MutableState<LocalDate>) = state.value
private fun scheduleTime(state: MutableState<LocalTime>) = state.value
private fun isSkipIncomplete(state: MutableState<Boolean>) = state.value
private fun setSkipIncomplete(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPreviewDialogShown(state: MutableState<Boolean>) = state.value
private fun setPreviewDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isConfirmShown(state: MutableState<Boolean>) = state.value
private fun setConfirmShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun incompleteMessage(state: MutableState<String?>) = state.value
private fun errorMessage(state: MutableState<String?>) = state.value
private fun inputText(state: MutableState<String>) = state.value
private fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun setIncompleteMessage(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Shared by the first start and by the retry after the incomplete-data warning. The skip argument
 * is passed straight to the start call as its second argument.
 */
private fun startCampaignPreview(
    campaign: Campaign?, model: CampaignsModel, contacts: ContactsModel,
    errorState: MutableState<String?>, scheduledState: MutableState<Boolean>, dateState: MutableState<LocalDate>,
    timeState: MutableState<LocalTime>, incompleteState: MutableState<String?>, context: Context, skip: Boolean,
) {
    // With no campaign there is nothing to start, and busy is not touched.
    if (campaign == null) return
    // Busy switches the start button to its progress label and disables it until the finally block
    // below.
    model.busy = true
    setErrorMessage(errorState, null)
    // Now is sent as null. A schedule becomes an ISO offset string, so 09:00 on a winter day gives
    // "…T09:00+01:00", with seconds left out because they are zero.
    val sendAt =
        if (isScheduled(scheduledState)) {
            LocalDateTime.of(scheduleDate(dateState), scheduleTime(timeState)).atZone(BUDAPEST).toOffsetDateTime().toString()
        } else {
            null
        }
    // The handler returns true for errors it shows itself. Billing refusals (402, "trial_ended",
    // "subscription_inactive") reload billing and open the no-credit screen. Incomplete recipients
    // open the confirm dialog. 422 and 409 show their message above the start button.
    contacts.run({ e ->
            when {
                e.http == 402 || e.code == "trial_ended" || e.code == "subscription_inactive" -> {
                    model.loadBilling(); model.push(CRoute.NoCredit); true
                }
                e.code == "incomplete_recipients" -> {
                    setIncompleteMessage(incompleteState, e.message); true
                }
                e.http == 422 || e.http == 409 -> {
                    setErrorMessage(errorState, e.message); true
                }
                else -> false
            }
        }) {
            try {
                // Mentés az ütemezés miatt, majd indítás.
                if (campaign.sendAt != sendAt) {
                    // The campaign is re-saved only when the computed sendAt string differs from
                    // the stored one, so the start uses the new timing. A missing list id is sent
                    // as 0.
                    model.current = contacts.api.saveCampaign(
                        campaign.id, campaign.name, campaign.listId ?: 0L, campaign.segmentId,
                        campaign.template, sendAt,
                    )
                }
                // The returned campaign replaces model.current, and its status picks the scheduled
                // or started snackbar text.
                val started = contacts.api.startCampaign(campaign.id, skip)
                model.current = started
                contacts.message = context.getString(
                    if (started.status == "scheduled") R.string.campaign_scheduled_msg else R.string.campaign_started_msg,
                )
                // A lista fölé kerüljön a részletezés: Vissza a listához.
                model.popTo(CRoute.List)
                model.load()
                model.push(CRoute.Detail(started.id))
            } finally {
                // Runs whether the block succeeds or throws, so the button never stays in its busy
                // state after an attempt.
                model.busy = false
            }
        }
}

@Composable
private fun CampaignPreviewInput(inputState: MutableState<String>) {
    Column {
        Text(
            stringResource(R.string.campaign_test_note), color = brandMuted, fontSize = 13.sp,
        )
        OutlinedTextField(
            value = inputState.value,
            onValueChange = { setText(inputState, it) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Telefonszám") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
    }
}

// Campaign screens' top-level functions: the test-message
// sender and the close, confirm and cancel controls for the date and time pickers.

private fun sendTestMessage(
    model: CampaignsModel,
    contactsModel: ContactsModel,
    campaignId: Long,
    plan: CampaignPlan?,
    showTestDialog: MutableState<Boolean>,
    testNumberDraft: MutableState<String>,
    sampleIndex: MutableIntState,
    prefs: Prefs,
    context: Context,
) {
    // The dialog is closed first, and the trimmed number is stored so the next test dialog starts
    // with it.
    setPreviewDialogShown(showTestDialog, false)
    prefs.lastTestNumber = inputText(testNumberDraft).trim()
    // The contact of the sample currently on screen. It is null when there is no plan or the index
    // is out of range.
    val contactId = plan?.samples?.getOrNull(selectedIndex(sampleIndex))?.contactId
    // A 402 answer means the account is out of credit: refresh billing and show the no-credit screen.
    contactsModel.run({ e ->
        if (e.http == 402) {
            model.loadBilling()
            model.push(CRoute.NoCredit)
            true
        } else {
            false
        }
    }) {
        // The send runs inside run, so a 402 opens the no-credit screen and other errors go to the
        // model's default handling.
        CampaignTestSender(contactsModel, campaignId, contactId, context, testNumberDraft).send()
    }
}

@Composable
private fun CloseButton(showTestDialog: MutableState<Boolean>) {
    TextButton(onClick = { setPreviewDialogShown(showTestDialog, false) }) {
        Text(stringResource(R.string.close))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateConfirmButton(
    datePickerState: DatePickerState,
    selectedDate: MutableState<LocalDate>,
    showDatePicker: MutableState<Boolean>,
) {
    TextButton(onClick = {
        datePickerState.selectedDateMillis?.let {
            setSelectedDate(selectedDate, Instant.ofEpochMilli(it).atZone(ZoneId.of("UTC")).toLocalDate())
        }
        writeFlag(showDatePicker, false)
    }) {
        Text(stringResource(R.string.ok))
    }
}

@Composable
private fun DateCancelButton(showDatePicker: MutableState<Boolean>) {
    TextButton(onClick = { writeFlag(showDatePicker, false) }) {
        Text(stringResource(R.string.cancel))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.DatePickerContent(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickerContent(timePickerState: TimePickerState) {
    TimePicker(state = timePickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeConfirmButton(
    timePickerState: TimePickerState,
    selectedTime: MutableState<LocalTime>,
    showTimePicker: MutableState<Boolean>,
) {
    TextButton(onClick = {
        setTime(selectedTime, LocalTime.of(timePickerState.hour, timePickerState.minute))
        writeFlag(showTimePicker, false)
    }) {
        Text(stringResource(R.string.ok))
    }
}

@Composable
private fun TimeCancelButton(showTimePicker: MutableState<Boolean>) {
    TextButton(onClick = { writeFlag(showTimePicker, false) }) {
        Text(stringResource(R.string.cancel))
    }
}

@Composable
private fun Warn(text: String) {
    // An error-tinted warning row with an icon. The preview uses it for unknown and missing
    // template variables.
    Row(
        Modifier
            .fillMaxWidth()
            .background(statusError.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = statusError)
        Text(text, color = brandDark, fontSize = 14.sp)
    }
}

@Composable
private fun TimingOption(
    selected: Boolean,
    title: String,
    sub: String?,
    onClick: () -> Unit,
) {
    // A thicker primary border marks the selected option, and a faint muted one marks the other.
    Row(
        Modifier
            .fillMaxWidth()
            .border(
                if (selected) 2.dp else 1.5.dp,
                if (selected) brandPrimary else brandMuted.copy(alpha = 0.2f),
                RoundedCornerShape(16.dp),
            )
            .background(Color.White, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole row and the radio button share the same click, so tapping either selects the
        // option.
        RadioButton(selected, onClick)
        Column {
            Text(title, color = brandDark, fontWeight = FontWeight.SemiBold)
            if (sub != null) Text(sub, color = brandMuted, fontSize = 13.sp)
        }
    }
}

/**
 * Any reason not listed falls back to the generic skip text.
 */
@Composable
private fun skipLabel(reason: String): String = when (reason) {
    "invalid_number" -> stringResource(R.string.skip_invalid_number)
    "suppressed" -> stringResource(R.string.skip_suppressed)
    "duplicate" -> stringResource(R.string.skip_duplicate)
    "too_long" -> stringResource(R.string.skip_too_long)
    "incomplete" -> stringResource(R.string.skip_incomplete)
    "no_number" -> stringResource(R.string.skip_no_number)
    else -> stringResource(R.string.skip_other)
}

// Whole amounts are shown as counts; fractional ones with one decimal, with the
// no-break space grouping separator turned into a plain space.
fun fmtCredits(v: Double): String =
    if (v == floor(v)) fmtCount(v.toInt()) else "%,.1f".format(HU, v).replace('\u00A0', ' ')

// The no-credit screen shows the send-blocked notice, the balances and a web hint.
@Composable
private fun NoCreditScreen(model: CampaignsModel) {
    // Both values are read once per composition. The view updates when the model publishes new
    // billing.
    val billing = model.billing
    val plan = model.plan
    LaunchedEffect(Unit) {
        // Billing is fetched only if missing, for example when this screen is reached other than
        // through the start flow, which loads it first.
        if (model.billing == null) model.loadBilling()
    }
    // Short-credits: billing allows sending, but the plan needs more credits
    // than are available.
    val shortCredits = billing != null &&
        billing.sendBlockedReason == null &&
        plan != null &&
        plan.creditsNeeded > plan.creditsAvailable
    Column(Modifier.fillMaxSize()) {
        TopBar(
            stringResource(
                if (shortCredits) R.string.nocredit_short_title
                else R.string.nocredit_title
            ),
            onBack = { model.pop() }
        )
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(2.dp, statusWarn, RoundedCornerShape(18.dp))
                    .background(statusWarn.copy(alpha = 0.08f), RoundedCornerShape(18.dp))
                    .padding(16.dp)
            ) {
                // The short-credits variant needs a plan. For example 120 credits needed against
                // 80 available, with no block reason, shows both amounts formatted by fmtCredits.
                if (shortCredits && plan != null) {
                    Text(
                        stringResource(R.string.blocked_short_title),
                        color = brandDark,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        stringResource(
                            R.string.blocked_short_text,
                            fmtCredits(plan.creditsNeeded),
                            fmtCredits(plan.creditsAvailable)
                        ),
                        modifier = Modifier.padding(top = 6.dp),
                        color = brandDark
                    )
                } else {
                    // A null or unrecognized block reason falls through to the credit title and
                    // text.
                    Text(
                        stringResource(blockedTitle(billing?.sendBlockedReason)),
                        color = brandDark,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        stringResource(blockedText(billing?.sendBlockedReason)),
                        modifier = Modifier.padding(top = 6.dp),
                        color = brandDark
                    )
                }
            }
            // Missing monthly or top-up balances are shown as 0.
            if (billing != null) {
                Text(
                    stringResource(
                        R.string.nocredit_balance,
                        fmtCredits(billing.monthlyRemaining ?: 0.0),
                        fmtCredits(billing.topupRemaining ?: 0.0)
                    ),
                    color = brandMuted
                )
            }
            InfoBox(stringResource(R.string.nocredit_web))
        }
    }
}

// Maps the reason an account is blocked to its title and text resources; unknown or missing
// reasons fall back to the credit texts.
private fun blockedTitle(reason: String?) = when (reason) {
    "trial_ended" -> R.string.blocked_trial_title
    "payment_failed" -> R.string.blocked_payment_title
    "subscription" -> R.string.blocked_subscription_title
    else -> R.string.blocked_credit_title
}

/**
 * Uses the same reason keys as blockedTitle, so the title and the text always come from the same
 * case.
 */
private fun blockedText(reason: String?) = when (reason) {
    "trial_ended" -> R.string.blocked_trial_text
    "payment_failed" -> R.string.blocked_payment_text
    "subscription" -> R.string.blocked_subscription_text
    else -> R.string.blocked_credit_text
}

// State-update helpers used by the campaign edit and preview screens.
private fun setAudience(state: MutableState<Audience>, audience: Audience) { state.value = audience }
private fun setText(state: MutableState<String>, text: String) { state.value = text }
private fun setFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
private fun setContact(state: MutableState<Contact?>, contact: Contact?) { state.value = contact }
private fun setFieldErrors(state: MutableState<Map<String, String>>, map: Map<String, String>) { state.value = map }
private fun setIndex(state: MutableIntState, index: Int) { state.intValue = index }
private fun setDate(state: MutableState<LocalDate?>, date: LocalDate?) { state.value = date }
private fun setSelectedDate(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }
private fun setTime(state: MutableState<LocalTime>, time: LocalTime) { state.value = time }
private fun setFirstText(state: MutableState<String>, text: String) { state.value = text }
private fun setSecondText(state: MutableState<String>, text: String) { state.value = text }
private fun setThirdText(state: MutableState<String>, text: String) { state.value = text }

// Campaign preview: sample messages, warnings, timing choice, cost, the start button,
// and the test, date, time and incomplete-data dialogs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CampaignPreviewScreen(model: CampaignsModel, id: Long) {
    // The context is used for the stored test number and for snackbar strings built outside
    // composition.
    val context = LocalContext.current
    val c = model.c
    val prefs = remember { Prefs(context) }
    // The screen shows a spinner until model.current is the campaign with this id.
    val campaign = model.current?.takeIf { it.id == id }
    val plan = model.plan
    // Reads the plan captured in this composition and refreshes it only when it is null. A plan
    // left over from another campaign would be shown as is.
    LaunchedEffect(id) { if (plan == null) model.refreshPlan(id) }

    // Several states are kept as MutableState objects so they can be passed to and written by the
    // helper functions.
    val sampleIndexState = remember { mutableIntStateOf(0) }
    var sampleIndex by sampleIndexState
    val scheduledState = remember { mutableStateOf(false) }
    var scheduled by scheduledState
    // A schedule defaults to tomorrow in Budapest at 09:00.
    val dateState = remember { mutableStateOf(LocalDate.now(BUDAPEST).plusDays(1)) }
    var date by dateState
    val timeState = remember { mutableStateOf(LocalTime.of(9, 0)) }
    var time by timeState
    var datePicker by remember { mutableStateOf(false) }
    var timePicker by remember { mutableStateOf(false) }
    val testDialogState = remember { mutableStateOf(false) }
    var testDialog by testDialogState
    val incompleteWarningState = remember { mutableStateOf<String?>(null) }
    var incompleteWarning by incompleteWarningState
    val startErrorState = remember { mutableStateOf<String?>(null) }
    val startError by startErrorState

    // Starts or schedules the campaign; incomplete contact data first asks for confirmation.
    fun start(allowIncomplete: Boolean) {
        val campaign = campaign ?: return
        // A scheduled start sends the chosen date and time as wall-clock time in Budapest,
        // with the offset in force then. Null means start now. For example, 2030-03-05 09:00 in
        // Budapest is 08:00 UTC. Incomplete recipients set incompleteWarning, whose dialog
        // restarts with allowIncomplete set to true; other refusals set startError.
        startCampaignPreview(
            campaign, model, c, startErrorState, scheduledState, dateState, timeState,
            incompleteWarningState, context, allowIncomplete,
        )
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.campaign_preview_title), onBack = { model.pop() })
        if (plan == null || campaign == null) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // getOrNull keeps an out-of-range index from throwing and shows the no-sendable
                // text instead.
                val sample = plan.samples.getOrNull(sampleIndex)
                if (sample != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The arrows stop at the first and last sample, so the index stays inside
                        // plan.samples.
                        IconButton(
                            onClick = { sampleIndex -= 1 },
                            enabled = sampleIndex > 0,
                            content = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
                        )
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "${sample.name.ifBlank { "-" }} · ${maskPhone(sample.to)}",
                                color = BrandDark, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                            // The counter is the one-based sample position over the total sendable
                            // count, which can be larger than the number of samples.
                            Text(
                                "${sampleIndex + 1} / ${fmtCount(plan.sendable)}",
                                color = BrandMuted, fontSize = 13.sp
                            )
                        }
                        IconButton(
                            onClick = { sampleIndex += 1 },
                            enabled = sampleIndex < plan.samples.size - 1,
                            content = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
                        )
                    }
                    Text(
                        sample.body,
                        Modifier.fillMaxWidth().background(BrandGradient, RoundedCornerShape(18.dp)).padding(16.dp),
                        color = Color.White, fontSize = 16.sp
                    )
                    // Any encoding other than "gsm7" is labeled Unicode.
                    Text(
                        stringResource(R.string.campaign_sample_parts, sample.parts, if (sample.encoding == "gsm7") "GSM" else "Unicode"),
                        color = BrandMuted, fontSize = 12.sp
                    )
                } else {
                    Text(stringResource(R.string.campaign_no_sendable), color = StatusError)
                }

                // One combined warning lists every unknown variable as {{name}}. This also
                // disables the start button below.
                if (plan.unknownVariables.isNotEmpty()) Warn(stringResource(R.string.campaign_unknown_vars, plan.unknownVariables.joinToString(", ") { "{{$it}}" }))
                // One warning per variable, giving how many recipients lack a value for it.
                for ((variable, count) in plan.missingByVariable)
                    Warn(stringResource(R.string.campaign_missing_var, fmtCount(count), "{{$variable}}"))

                // Reasons with zero count are dropped, and the line is hidden when nothing was
                // skipped.
                val skippedNonZero = plan.skipped.filterValues { it > 0 }
                if (skippedNonZero.isNotEmpty()) {
                    Text(
                        stringResource(R.string.campaign_skipped, skippedNonZero.map { (reason, count) -> "${skipLabel(reason)}: ${fmtCount(count)}" }.joinToString(", ")),
                        color = BrandMuted, fontSize = 13.sp
                    )
                }

                // A test message needs a sample to base it on.
                OutlinedButton(
                    onClick = { testDialog = true },
                    enabled = sample != null,
                    border = BorderStroke(2.dp, BrandPrimary),
                    modifier = Modifier.fillMaxWidth(),
                    content = CampaignScreenLabels.testButtonLambda,
                )

                SectionLabel(stringResource(R.string.campaign_timing))
                // Choosing now only clears the flag. The chosen date and time are kept in case the
                // user switches back.
                TimingOption(
                    selected = !scheduled, title = stringResource(R.string.campaign_now), sub = null,
                    onClick = { scheduled = false }
                )
                // The date includes the Hungarian weekday name, and the time uses 24-hour format.
                val scheduleLabel = stringResource(R.string.campaign_at,
                    date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd, EEEE", HU)),
                    time.format(DateTimeFormatter.ofPattern("HH:mm")))
                // The duration line appears only when the plan provides an estimate in minutes.
                val durationLabel = plan.minutes?.let {
                    stringResource(R.string.campaign_duration, fmtCount(plan.sendable), it)
                }
                TimingOption(
                    selected = scheduled, title = scheduleLabel, sub = durationLabel,
                    onClick = { scheduled = true }
                )
                if (scheduled) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { datePicker = true }) {
                            Text(stringResource(R.string.campaign_pick_date))
                        }
                        OutlinedButton(onClick = { timePicker = true }) {
                            Text(stringResource(R.string.campaign_pick_time))
                        }
                    }
                }
                Text(stringResource(R.string.campaign_quiet_note), color = BrandMuted, fontSize = 13.sp)
                // Shows sendable count, per-message cost, total needed and available credits.
                Text(
                    stringResource(R.string.campaign_cost,
                        fmtCount(plan.sendable), fmtCredits(plan.perMessage),
                        fmtCredits(plan.creditsNeeded), fmtCredits(plan.creditsAvailable)),
                    color = BrandDark, fontSize = 13.sp
                )

                startError?.let { Text(it, color = StatusError) }
                // The busy label takes precedence, then the schedule or start wording, each with
                // the sendable count.
                val startLabel = when {
                    model.busy -> stringResource(R.string.campaign_starting)
                    scheduled -> stringResource(R.string.campaign_schedule_n, fmtCount(plan.sendable))
                    else -> stringResource(R.string.campaign_start_n, fmtCount(plan.sendable))
                }
                // Starting is blocked while busy, while unknown variables remain, or when nothing
                // is sendable.
                GradientButton(
                    text = startLabel,
                    enabled = !model.busy && plan.unknownVariables.isEmpty() && plan.sendable != 0,
                    onClick = { start(false) }
                )
                Spacer(Modifier.size(24.dp))
            }
        }
    }

    if (testDialog) {
        // Remembered inside the if block, so closing the dialog discards edits and each opening
        // starts again from the last stored number.
        val numberState = remember { mutableStateOf(prefs.lastTestNumber ?: "") }
        var number by numberState
        // Send stays disabled until the current sample exists and a number has been typed.
        AlertDialog(
            onDismissRequest = { testDialog = false },
            confirmButton = {
                val sample = plan?.samples?.getOrNull(sampleIndex)
                TextButton(
                    enabled = sample != null && number.isNotBlank(),
                    onClick = {
                        sendTestMessage(model, c, id, plan, testDialogState, numberState, sampleIndexState, prefs, context)
                    }
                ) { Text(stringResource(R.string.campaign_test_send)) }
            },
            dismissButton = { TextButton(onClick = { testDialog = false }, content = CampaignScreenLabels.cancelButtonLambda) },
            title = CampaignScreenLabels.testLabelLambda,
            text = {
                OutlinedTextField(
                    number, { number = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.campaign_test_number)) },
                    singleLine = true
                )
            }
        )
    }

    if (datePicker) {
        // The picker works in UTC milliseconds, so the stored date is passed as its UTC midnight.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { datePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Converted back with the same UTC zone. A zone behind UTC would turn that
                        // midnight into the previous day.
                        date = Instant.ofEpochMilli(it).atZone(ZoneId.of("UTC")).toLocalDate()
                    }
                    datePicker = false
                }, content = CampaignScreenLabels.okButtonLambda)
            },
            dismissButton = { TextButton(onClick = { datePicker = false }, content = CampaignScreenLabels.dialogCancelLambda) }
        ) { DatePicker(pickerState) }
    }
    if (timePicker) {
        // Opens at the current choice in 24-hour mode. OK writes the hour and minute back, and
        // cancel keeps the old time.
        val pickerState = rememberTimePickerState(time.hour, time.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { timePicker = false },
            confirmButton = {
                TextButton(onClick = { time = LocalTime.of(pickerState.hour, pickerState.minute); timePicker = false },
                    content = CampaignScreenLabels.dialogOkLambda)
            },
            dismissButton = { TextButton(onClick = { timePicker = false }, content = CampaignScreenLabels.timePickerCancelLambda) },
            text = { TimePicker(pickerState) }
        )
    }
    // Shows the server's incomplete-data message. Confirming clears it and retries with incomplete
    // recipients allowed, and dismissing just clears it.
    incompleteWarning?.let { warning ->
        Confirm(
            stringResource(R.string.campaign_incomplete_title),
            "$warning\n\n${stringResource(R.string.campaign_incomplete_text)}",
            stringResource(R.string.campaign_skip_incomplete),
            onDismiss = { incompleteWarning = null },
            onConfirm = { incompleteWarning = null; start(true) }
        )
    }
}

// Kampány részletei: állapot, számlálók, üzenet és lemondás.
@Composable
private fun CampaignDetailScreen(model: CampaignsModel, id: Long) {
    val context = LocalContext.current
    val contacts = model.c
    var confirm by remember { mutableStateOf(false) }
    // Loads or refreshes the campaign once per id.
    LaunchedEffect(id) { model.open(id) }
    val c = model.current?.takeIf { it.id == id }
    // Élő állapot: amíg fut vagy ütemezett, 10 másodpercenként lekérdezzük (utána leáll).
    LaunchedEffect(id, c?.status) {
        // c is captured at launch, so the loop runs while that snapshot is running or scheduled,
        // refreshing every 10 seconds. When a refresh brings a new status, the key changes, this
        // loop is cancelled, and the relaunched one exits at once for a finished status.
        while (c?.status == "running" || c?.status == "scheduled") {
            delay(10_000)
            model.open(id) // frissíti a nézetet
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(c?.name ?: "", onBack = { model.pop() },
            subtitle = c?.segmentName ?: c?.listName)
        if (c == null) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returns from the column early so nothing below the spinner is composed until the
            // campaign loads.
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
                // Rows follow this fixed order. Only counts above zero are shown, and if none are,
                // a single queued row with 0 appears.
                val keys = listOf("queued", "sending", "sent", "delivered", "failed", "unknown", "expired", "cancelled")
                val shown = keys.filter { (c.counts[it] ?: 0) > 0 }.ifEmpty { listOf("queued") }
                for (k in shown) {
                    val isUnknown = k == "unknown"
                    // Only the unknown row is clickable, and it opens the unknown list filtered to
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
            // Credit wording priority: net charge with the refunded amount (0 when missing), then
            // the cancelled refund note, then the amount charged, else nothing. The line is shown
            // only when the recipient count is known.
            c.recipients?.let { n ->
                val credits = when {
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
            // Cancellation is offered only while the campaign is running or scheduled.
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
    if (confirm && c != null) {
        Confirm(stringResource(R.string.campaign_cancel),
            stringResource(R.string.campaign_cancel_text, c.name),
            stringResource(R.string.campaign_cancel), onDismiss = { confirm = false }) {
            confirm = false
            // "not_cancellable" shows the server message and reloads the campaign so its real
            // status appears. Other errors return false and go to default handling.
            contacts.run(onError = { e ->
                if (e.code == "not_cancellable") {
                    contacts.message = e.message
                    model.open(id)
                    true
                } else false
            }) { cancelCampaignAction(contacts, c, model, context) }
        }
    }
}

/**
 * Keys not listed here, such as queued and sending, share the secondary brand color. Sent and
 * delivered use the same color.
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
 * Unknown keys fall back to the cancelled label.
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
