/*
 * Builds a contact filter for one list and shows how many contacts it matches while it is being
 * edited. Editable rules are kept as a state list of immutable Draft values: RuleCard sends
 * replacement drafts up through onChange, and currentFilter turns the complete drafts into a
 * Filter. For a read-only filter, currentFilter returns the existing filter unchanged. Every
 * change to the drafts or the all/any mode restarts a debounced count query. Apply,
 * save-as-segment and snapshot each write currentFilter's result into the shared per-list state
 * before calling the model. cmpLong and cmpShort map comparators to string resources.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hu.elreno.app.R
import hu.elreno.app.contacts.Cmp
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Field
import hu.elreno.app.contacts.FieldType
import hu.elreno.app.contacts.Filter
import hu.elreno.app.contacts.Rule
import hu.elreno.app.net.ApiException
import hu.elreno.app.ui.TextPrompt
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandGradient
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.statusError

import java.io.IOException

import kotlinx.coroutines.delay

/** Non-flat saved filters are shown read-only; the builder only edits flat rule lists. */
@Composable
fun FilterScreen(m: ContactsModel, listId: Long) {
    val context = LocalContext.current
    val state = m.state(listId)
    val list = m.list(listId)
    val fields = m.fields[listId].orEmpty()
    val existing = state.filter
    // A missing filter counts as editable, so a list with no filter opens straight into the
    // builder. A non-flat filter hides the builder and is passed through as-is.
    val editable = existing == null || existing.isFlat()

    var any by remember { mutableStateOf(existing?.any ?: false) }
    // Only entries that are plain Rule instances are copied, because filterIsInstance drops
    // anything else. If nothing is copied, one blank draft is added so at least one card shows.
    // With no remember keys, this seeding runs only on first composition.
    val drafts = remember {
        mutableStateListOf<Draft>().apply {
            existing?.rules?.filterIsInstance<Rule>()?.forEach {
                add(Draft(it.field, it.cmp, it.values))
            }
            if (isEmpty()) add(Draft(null, null, emptyList()))
        }
    }
    // Prefilled with the loaded segment's name so saving again can reuse it; otherwise it starts
    // empty.
    var name by remember { mutableStateOf(state.segment?.name ?: "") }
    // A null count makes the card show an ellipsis instead of a number.
    var count by remember { mutableStateOf<Int?>(null) }
    var suppressed by remember { mutableStateOf<Int?>(null) }
    var countError by remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }

    // The fields read above come from m.fields[listId] and are empty until this load fills them.
    LaunchedEffect(listId) { m.loadFields(listId) }

    // Live count, debounced 400ms.
    LaunchedEffect(drafts.toList() to any) {
        // The key pairs a copy of the drafts with the mode. Draft is a data class, so any edit
        // yields a different key, which cancels the running effect, including this delay. A
        // request is therefore sent only after 400 ms without changes.
        delay(400)
        try {
            // With no complete draft the filter passed is null. Only total and suppressedTotal are
            // read from the result.
            val p = m.api.queryContacts(listId, currentFilter(editable, existing, drafts, any), null, null, 1)
            count = p.total
            suppressed = p.suppressedTotal
            countError = null
        } catch (e: ApiException) {
            // A 401 only flags lost auth and leaves the count alone. An invalid filter clears the
            // count and shows the server's message. Other API errors and IOException keep the last
            // count and show generic error text.
            if (e.http == 401) m.authLost = true
            else if (e.code == "invalid_filter") {
                count = null
                countError = e.message
            } else countError = ContactsModel.errorText(e)
        } catch (e: IOException) {
            countError = ContactsModel.errorText(null)
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.filter_title), { m.pop() }, back = true)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // If the list is not found, this shows an empty name and a count of 0.
            Text(stringResource(R.string.filter_base, list?.name.orEmpty(), fmtCount(list?.contactCount ?: 0)),
                color = brandMuted)

            if (!editable) {
                Text(
                    stringResource(R.string.filter_complex_note, existing?.ruleCount() ?: 0),
                    color = brandDark,
                )
            } else {
                // All/Any segmented toggle.
                AndOrToggle(any) { any = it }

                // Each card's callbacks capture its index. Deleting the last card puts a blank one
                // back, so the builder never becomes empty.
                drafts.forEachIndexed { i, d ->
                    RuleCard(d, fields, onChange = { drafts[i] = it }, onDelete = {
                        drafts.removeAt(i)
                        if (drafts.isEmpty()) drafts.add(Draft(null, null, emptyList()))
                    })
                }
                AssistChip(
                    onClick = { drafts.add(Draft(null, null, emptyList())) },
                    label = FilterScreenLabels.addConditionLabel,
                    leadingIcon = FilterScreenLabels.addConditionIcon,
                )
                // Counts drafts the user has started (field or comparator set) that still yield no
                // rule; untouched blank drafts are ignored. Example: [blank, name/EQ with no
                // value, phone/EQ "1"] gives 1.
                val incomplete = drafts.count { it.complete() == null && (it.field != null || it.cmp != null) }
                if (incomplete > 0) {
                    Text(stringResource(R.string.filter_incomplete, incomplete),
                        color = brandMuted, fontSize = 13.sp)
                }
            }

            // Live count.
            Card(
                Modifier.fillMaxWidth(),
                RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(count?.let(::fmtCount) ?: "…", color = brandPrimary, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    // The suppressed suffix is appended only when the suppressed total is known
                    // and above zero.
                    Text(
                        stringResource(R.string.filter_matches) +
                            suppressed?.takeIf { it > 0 }?.let { " · " + stringResource(R.string.count_suppressed, fmtCount(it)) }.orEmpty(),
                        color = brandMuted, textAlign = TextAlign.Center,
                    )
                    countError?.let {
                        Text(stringResource(R.string.filter_invalid, it), color = statusError,
                            fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }

            // Writes null when no draft is complete, so applying then clears the list's filter
            // before reloading and leaving the screen.
            Button(
                onClick = {
                    state.filter = currentFilter(editable, existing, drafts, any)
                    m.reload(state)
                    m.pop()
                },
                modifier = Modifier.fillMaxWidth(),
                content = FilterScreenLabels.applyLabel,
            )

            // Save as segment.
            Text(stringResource(R.string.save_as_segment).uppercase(), Modifier.padding(top = 8.dp),
                color = brandMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                name, { name = it }, Modifier.fillMaxWidth(),
                placeholder = FilterScreenLabels.segmentNamePlaceholder,
                singleLine = true,
            )
            // Gradient fill behind a transparent button.
            Box(
                Modifier.fillMaxWidth()
                    .background(brandGradient, RoundedCornerShape(28.dp)),
            ) {
                // Saving needs a non-blank name and a non-null filter. A filter is non-null when
                // the read-only filter exists or at least one draft is complete.
                val saveEnabled = name.isNotBlank() &&
                    currentFilter(editable, existing, drafts, any) != null
                Button(
                    onClick = {
                        state.filter = currentFilter(editable, existing, drafts, any)
                        m.saveSegment(state, name.trim()) {
                            // These run inside the callback given to saveSegment, not directly on
                            // click.
                            m.reload(state); m.pop()
                            m.message = context.getString(R.string.segment_saved)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(4.dp),
                    enabled = saveEnabled,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent,
                        disabledContainerColor = Color.White.copy(alpha = 0.4f)),
                    content = FilterScreenLabels.saveSegmentLabel,
                )
            }
            // Shown only while a loaded segment is being edited and the trimmed name differs from
            // that segment's name.
            if (state.segment != null && name.trim() != state.segment?.name) {
                Text(stringResource(R.string.segment_new_name_note), color = brandMuted, fontSize = 12.sp)
            }

            // Static snapshot.
            OutlinedButton(
                onClick = { menuOpen = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = currentFilter(editable, existing, drafts, any) != null,
                content = FilterScreenLabels.snapshotMenuLabel,
            )
            Text(stringResource(R.string.snapshot_note), color = brandMuted,
                fontSize = 12.sp, modifier = Modifier.padding(bottom = 24.dp))
        }
    }

    // Asks for the snapshot list's name.
    if (menuOpen) {
        // The prompt starts empty. Confirming closes it before starting the snapshot.
        TextPrompt(
            title = stringResource(R.string.snapshot_menu),
            label = stringResource(R.string.list_name),
            initial = "",
            confirm = stringResource(R.string.create),
            onDismiss = { menuOpen = false },
        ) { n ->
            menuOpen = false
            // The filter is stored in the state before the snapshot call, as with apply and save.
            // The callback gets the resulting list and reports its name and contact count.
            state.filter = currentFilter(editable, existing, drafts, any)
            m.snapshot(state, n) { l ->
                m.message = context.getString(R.string.snapshot_done, l.name, fmtCount(l.contactCount))
            }
        }
    }
}

private data class Draft(val field: String?, val cmp: Cmp?, val values: List<String>) {
    // Yields a rule only when field, comparator and enough non-blank values are present.
    fun complete(): Rule? {
        // Values beyond the comparator's arity are ignored, and the kept ones are trimmed.
        // Example: with arity 2, values ["1"," 9 ","x"] become ["1","9"], while ["5"] alone gives
        // null. With arity 0 the rule carries an empty list.
        val c = cmp ?: return null
        val f = field ?: return null
        val vs = values.take(c.arity)
        if (vs.size < c.arity || vs.any { it.isBlank() }) return null
        return Rule(f, c, vs.map { it.trim() })
    }
}

/**
 * Incomplete drafts are silently dropped. If none remain the result is null, which disables save
 * and snapshot and clears the filter on apply.
 */
private fun currentFilter(editable: Boolean, existing: Filter?, drafts: List<Draft>, any: Boolean): Filter? {
    if (!editable) return existing
    val rules = drafts.mapNotNull { it.complete() }
    return if (rules.isEmpty()) null else Filter(any, rules)
}

@Composable
private fun AndOrToggle(any: Boolean, onChange: (Boolean) -> Unit) {
    // Selected option gets a gradient fill; the track is a light brandPrimary tint.
    Row(
        Modifier.background(brandPrimary.copy(alpha = 0.06f), RoundedCornerShape(24.dp)).padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // false is the "all" option and true the "any" option. Tapping the already selected option
        // still calls onChange with the same value.
        listOf(false to R.string.filter_all, true to R.string.filter_any).forEach { (value, label) ->
            val sel = any == value
            Box(
                Modifier.let { if (sel) it.background(brandGradient, RoundedCornerShape(20.dp)) else it }
                    .clickable { onChange(value) }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Text(stringResource(label), color = if (sel) Color.White else brandPrimary, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RuleCard(d: Draft, fields: List<Field>, onChange: (Draft) -> Unit, onDelete: () -> Unit) {
    // Built-in columns first.
    val builtins = listOf(
        Triple("name", stringResource(R.string.field_name), FieldType.TEXT),
        Triple("phone", stringResource(R.string.field_phone), FieldType.PHONE),
    )
    // The two built-in keys come first, so firstOrNull picks the built-in entry if a custom field
    // has the same key.
    val options = builtins + fields.map { Triple(it.key, it.label, it.type) }
    // When the draft has no field, or its key is not among the options, type is null. That hides
    // the comparator picker and the values row.
    val selected = options.firstOrNull { it.first == d.field }
    val type = selected?.third

    Column(
        Modifier.fillMaxWidth()
            .border(1.5.dp, brandMuted.copy(alpha = 0.18f), RoundedCornerShape(16.dp))
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            FlowRow(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Picking a field keeps the current comparator if it is valid for the new field
                // type; otherwise it takes the first comparator for that type. Values survive only
                // if the comparator is unchanged. Example: a draft using CONTAINS moving to a type
                // that does not offer CONTAINS gets that type's first comparator and empty values.
                Picker(
                    current = selected?.second ?: stringResource(R.string.pick_field),
                    options = options.map { it.second },
                    onPick = { i ->
                        val f = options[i]
                        val cmp = d.cmp?.takeIf { it in Cmp.forType(f.third) } ?: Cmp.forType(f.third).first()
                        onChange(Draft(f.first, cmp, if (cmp == d.cmp) d.values else emptyList()))
                    },
                )
                if (type != null) {
                    val cmps = Cmp.forType(type)
                    // Switching comparator trims the values to the new arity, so leftover inputs
                    // do not carry into a comparator that takes fewer.
                    Picker(
                        current = d.cmp?.let { stringResource(cmpLong(it)) }.orEmpty(),
                        options = cmps.map { stringResource(cmpLong(it)) },
                        onPick = { i -> onChange(d.copy(cmp = cmps[i], values = d.values.take(cmps[i].arity))) },
                    )
                }
            }
            IconButton(onDelete) {
                Icon(Icons.Filled.Delete, stringResource(R.string.delete), tint = statusError)
            }
        }
        // Values area on its own line.
        if (type != null && d.cmp != null && d.cmp.arity > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                repeat(d.cmp.arity) { i ->
                    val v = d.values.getOrNull(i).orEmpty()
                    OutlinedTextField(
                        value = v,
                        onValueChange = { nv ->
                            val vals = (0 until d.cmp.arity).map { if (it == i) nv else d.values.getOrNull(it).orEmpty() }
                            onChange(d.copy(values = vals))
                        },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(valueHint(type, d.cmp, i)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = when (type) {
                                // The keyboard type depends only on the field type; the comparator
                                // does not affect it.
                                FieldType.NUMBER -> KeyboardType.Decimal
                                FieldType.DATE -> KeyboardType.Number
                                FieldType.PHONE -> KeyboardType.Phone
                                else -> KeyboardType.Text
                            },
                        ),
                        singleLine = true,
                    )
                }
            }
        }
    }
}

@Composable
private fun valueHint(type: FieldType, cmp: Cmp?, idx: Int) = when {
    type == FieldType.DATE -> stringResource(R.string.hint_date)
    cmp == Cmp.IN -> stringResource(R.string.hint_in)
    cmp == Cmp.BETWEEN -> stringResource(if (idx == 0) R.string.hint_from else R.string.hint_to)
    else -> stringResource(R.string.hint_value)
}

@Composable
private fun Picker(current: String, options: List<String>, modifier: Modifier = Modifier, onPick: (Int) -> Unit) {
    // Each Picker keeps its own open flag, so the field and comparator menus open independently.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        TextButton(
            onClick = { open = true },
            Modifier.background(brandPrimary.copy(alpha = 0.05f), RoundedCornerShape(12.dp)),
        ) {
            Text(current, color = brandDark, maxLines = 1)
            Icon(Icons.Filled.ArrowDropDown, null, tint = brandMuted)
        }
        DropdownMenu(open, { open = false }) {
            // onPick receives the position in options. Callers use it to index their parallel
            // lists (options, cmps), so those lists must keep the same order.
            options.forEachIndexed { i, o ->
                DropdownMenuItem(text = { Text(o) }, onClick = { open = false; onPick(i) })
            }
        }
    }
}

/**
 * This is a when-expression with no else branch, so it has to cover every Cmp value.
 */
fun cmpLong(c: Cmp): Int = when (c) {
    Cmp.EQ -> R.string.cmp_eq; Cmp.NEQ -> R.string.cmp_neq
    Cmp.CONTAINS -> R.string.cmp_contains; Cmp.NOT_CONTAINS -> R.string.cmp_not_contains
    Cmp.IN -> R.string.cmp_in
    Cmp.GT -> R.string.cmp_gt; Cmp.GTE -> R.string.cmp_gte
    Cmp.LT -> R.string.cmp_lt; Cmp.LTE -> R.string.cmp_lte
    Cmp.BETWEEN -> R.string.cmp_between
    Cmp.EMPTY -> R.string.cmp_empty; Cmp.NOT_EMPTY -> R.string.cmp_not_empty
    Cmp.IS_TRUE -> R.string.cmp_is_true; Cmp.IS_FALSE -> R.string.cmp_is_false
}

/**
 * Only the comparators listed here have short labels. The rest, such as BETWEEN, EMPTY and the
 * boolean checks, use their long label.
 */
fun cmpShort(c: Cmp): Int = when (c) {
    Cmp.EQ -> R.string.cmps_eq; Cmp.NEQ -> R.string.cmps_neq
    Cmp.CONTAINS -> R.string.cmps_contains; Cmp.NOT_CONTAINS -> R.string.cmps_not_contains
    Cmp.IN -> R.string.cmps_in
    Cmp.GT -> R.string.cmps_gt; Cmp.GTE -> R.string.cmps_gte
    Cmp.LT -> R.string.cmps_lt; Cmp.LTE -> R.string.cmps_lte
    // No short form: fall back to the long label.
    else -> cmpLong(c)
}
