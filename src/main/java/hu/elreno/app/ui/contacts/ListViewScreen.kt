/*
 * Renders the contacts of a list, or of one of its segments, from the ListState that ContactsModel
 * keeps per list id. Edits to the search box and the filter chips write straight into that state
 * and then call m.reload, so the model owns the results and the screen only reflects them. Menu
 * entries and buttons either push a Route or set one local Dialog value, and the when block at the
 * end renders that dialog. Each dialog clears it before calling the model. ContactRows keeps the
 * scroll position in the same ListState, pages in more rows near the end, and jumps to the top
 * when a new result generation arrives.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.contacts.Contact
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Field
import hu.elreno.app.contacts.Filter
import hu.elreno.app.contacts.ListState
import hu.elreno.app.contacts.Route
import hu.elreno.app.contacts.Rule
import hu.elreno.app.store.Prefs
import hu.elreno.app.ui.Avatar
import hu.elreno.app.ui.Confirm
import hu.elreno.app.ui.IconAction
import hu.elreno.app.ui.TextPrompt
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.maskPhone
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.statusError

/**
 * Contacts of a list or of a segment: search box, filter chips, count line, contact rows,
 * and the menu with its list/segment dialogs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ListViewScreen(m: ContactsModel, listId: Long) {
    val ctx = LocalContext.current
    // Created once per entry into the composition and not keyed on ctx; it is used to read and
    // write the shown-field keys per list.
    val prefs = remember { Prefs(ctx) }
    // State, list and fields are re-read from the model on every recomposition; fields is empty
    // until loadFields has filled the map for this id.
    val state = m.state(listId)
    val list = m.list(listId)
    val fields = m.fields[listId].orEmpty()
    // A single enum value, so at most one dialog can be open at a time.
    var dialog by remember { mutableStateOf(Dialog.NONE) }
    var menuOpen by remember { mutableStateOf(false) }
    // Keyed on listId and fields, so it is recomputed when loadFields delivers a new field list.
    // Saved keys win, even an empty saved list; otherwise the first two fields are used. With
    // fields [city, zip, age] and nothing saved, this gives [city, zip].
    var shownKeys by remember(listId, fields) {
        mutableStateOf(prefs.shownFields(listId) ?: fields.take(2).map { it.key })
    }

    // Runs on entry and whenever listId changes. It reloads only when there is no total yet,
    // nothing is loading and there is no error, so coming back to the screen keeps the earlier
    // results and scroll position.
    LaunchedEffect(listId) {
        m.loadFields(listId)
        if (state.total == null && !state.loading && state.loadError == null) m.reload(state)
    }

    // A non-null segment means the segment is being viewed; the list name then moves to the
    // subtitle.
    val segment = state.segment
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                title = segment?.name ?: list?.name.orEmpty(),
                onBack = { m.pop() },
                subtitle = if (segment != null) list?.name else null,
                actions = {
                    Box {
                        // The Box anchors the DropdownMenu to this icon; every item closes the
                        // menu before acting.
                        IconAction(Icons.Filled.MoreVert, stringResource(R.string.more)) { menuOpen = true }
                        DropdownMenu(menuOpen, { menuOpen = false }) {
                            DropdownMenuItem(
                                { Text(stringResource(R.string.filter_edit)) },
                                { menuOpen = false; m.push(Route.FilterEdit(listId)) },
                            )
                            DropdownMenuItem(
                                { Text(stringResource(R.string.fields_title)) },
                                { menuOpen = false; m.push(Route.Fields(listId)) },
                            )
                            DropdownMenuItem(
                                { Text(stringResource(R.string.import_into_list)) },
                                { menuOpen = false; m.push(Route.ImportStart(listId)) },
                            )
                            // Rename and delete act on the segment when one is shown, otherwise on
                            // the list itself.
                            if (segment != null) {
                                DropdownMenuItem(
                                    { Text(stringResource(R.string.segment_rename)) },
                                    { menuOpen = false; dialog = Dialog.RENAME_SEGMENT },
                                )
                                DropdownMenuItem(
                                    { Text(stringResource(R.string.segment_delete)) },
                                    { menuOpen = false; dialog = Dialog.DELETE_SEGMENT },
                                )
                            } else {
                                DropdownMenuItem(
                                    { Text(stringResource(R.string.list_rename)) },
                                    { menuOpen = false; dialog = Dialog.RENAME },
                                )
                                DropdownMenuItem(
                                    { Text(stringResource(R.string.list_delete)) },
                                    { menuOpen = false; dialog = Dialog.DELETE },
                                )
                            }
                            // A snapshot is offered only while a filter is active.
                            if (state.filterActive) {
                                DropdownMenuItem(
                                    { Text(stringResource(R.string.snapshot_menu)) },
                                    { menuOpen = false; dialog = Dialog.SNAPSHOT },
                                )
                            }
                        }
                    }
                },
            )

            // Each keystroke writes state.q and reloads with 350 as the second argument, whereas
            // the clear icon below reloads without it.
            OutlinedTextField(
                value = state.q,
                onValueChange = { state.q = it; m.reload(state, 350) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = { Text(stringResource(R.string.search_contacts)) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                trailingIcon = {
                    if (state.q.isNotEmpty()) {
                        Icon(
                            Icons.Filled.Close, stringResource(R.string.clear),
                            Modifier.clickable { state.q = ""; m.reload(state) },
                        )
                    }
                },
            )

            // Active filter chips; a filter that isn't flat is shown as one summary chip.
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Copied to a local val so the chip lambdas below capture this filter object
                // rather than re-reading state.filter.
                val f = state.filter
                // A filter that isn't flat can't be edited chip by chip, so one summary chip shows
                // its ruleCount and opens the editor.
                if (f != null && !f.isFlat()) {
                    AssistChip(
                        onClick = { m.push(Route.FilterEdit(listId)) },
                        label = { Text(stringResource(R.string.filter_complex, f.ruleCount())) },
                    )
                } else if (f != null) {
                    // Each top-level rule gets its own chip; tapping the chip opens the editor,
                    // and its close icon removes only that rule.
                    f.rules.forEachIndexed { i, node ->
                        InputChip(
                            selected = true,
                            onClick = { m.push(Route.FilterEdit(listId)) },
                            label = { Text(ruleLabel(node as Rule, fields), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            trailingIcon = {
                                Icon(
                                    Icons.Filled.Close, stringResource(R.string.remove),
                                    Modifier.size(18.dp).clickable {
                                        // Drops rule i and keeps the any/all flag. With rules [a,
                                        // b, c], closing chip 1 leaves [a, c]; closing the last
                                        // remaining rule sets the filter to null rather than
                                        // leaving an empty Filter.
                                        val rest = f.rules.filterIndexed { j, _ -> j != i }
                                        state.filter = if (rest.isEmpty()) null else Filter(f.any, rest)
                                        m.reload(state)
                                    },
                                )
                            },
                            colors = InputChipDefaults.inputChipColors(
                                selectedContainerColor = brandPrimary.copy(alpha = 0.08f),
                                selectedLabelColor = brandPrimary,
                            ),
                        )
                    }
                }
                // Always shown, even when there is no filter, as the entry point to the filter
                // editor.
                AssistChip(
                    onClick = { m.push(Route.FilterEdit(listId)) },
                    label = { Text(stringResource(R.string.add_filter)) },
                    leadingIcon = { Icon(Icons.Filled.Add, null) },
                )
            }

            // Count line: a filtered or searched view shows "n of total". The save button
            // appears for an active filter on a plain list, or a changed filter of a segment.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val total = state.total
                // Empty while total is unknown. An unfiltered, unsearched view shows just the
                // total. Otherwise the total is shown against the list's contactCount, falling
                // back to total. For example, 12 matches in a list of 340 gives the count_of text
                // with 12 and 340. On a segment, the second number is still the list's count.
                val countText = when {
                    total == null -> ""
                    !state.filterActive && state.q.isBlank() -> stringResource(R.string.count_all, fmtCount(total))
                    else -> stringResource(R.string.count_of, fmtCount(total), fmtCount(list?.contactCount ?: total))
                }
                // Appended only when the suppressed count is positive and the main total is known;
                // otherwise it adds nothing.
                val suppressedText =
                    state.suppressedTotal?.takeIf { it > 0 && total != null }
                        ?.let { " · ${stringResource(R.string.count_suppressed, fmtCount(it))}" }
                    .orEmpty()
                // On a plain list, any active filter can be saved as a new segment; on a segment,
                // the button appears only after its filter was changed (filterDirty).
                val showSave = state.filterActive && (segment == null || state.filterDirty)
                Text(countText + suppressedText, Modifier.weight(1f), color = brandDark)
                if (showSave) {
                    OutlinedButton(onClick = { dialog = Dialog.SAVE_SEGMENT },
                        border = BorderStroke(2.dp, brandPrimary)) {
                        Text(
                            stringResource(if (segment == null) R.string.save_as_segment else R.string.save_segment_changes),
                            color = brandPrimary, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // A load error is shown as an invalid-filter message carrying the error value.
            state.loadError?.let {
                Text(
                    stringResource(R.string.filter_invalid, it),
                    Modifier.padding(16.dp), color = statusError,
                )
            }

            // The footer row of the list opens the shown-fields dialog through this callback.
            ContactRows(m, state, fields, shownKeys) { dialog = Dialog.SHOWN_FIELDS }
        }

        // Pushes the contact editor with null as the second argument; the FAB sits above the 96dp
        // bottom padding of the rows.
        FloatingActionButton(
            onClick = { m.push(Route.ContactEdit(listId, null)) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = brandPrimary,
            contentColor = Color.White,
        ) { Icon(Icons.Filled.Add, stringResource(R.string.add_contact)) }
    }

    when (dialog) {
        Dialog.NONE -> Unit
        // Prefilled with the current list name.
        Dialog.RENAME -> TextPrompt(
            stringResource(R.string.list_rename), stringResource(R.string.list_name),
            list?.name.orEmpty(), stringResource(R.string.save),
            onDismiss = { dialog = Dialog.NONE },
            onConfirm = { name -> dialog = Dialog.NONE; m.renameList(listId, name) },
        )
        // The text shows the list name and its contact count (0 when the list is missing). After a
        // successful delete, the callback returns to the Lists route, since this screen's list no
        // longer exists.
        Dialog.DELETE -> Confirm(
            stringResource(R.string.list_delete),
            stringResource(
                R.string.list_delete_text, list?.name.orEmpty(),
                fmtCount(list?.contactCount ?: 0),
            ),
            stringResource(R.string.delete),
            onDismiss = { dialog = Dialog.NONE },
            onConfirm = { dialog = Dialog.NONE; m.deleteList(listId) { m.popTo(Route.Lists) } },
        )
        // Prefilled with the segment name, which is empty on a plain list. The success message
        // uses ctx.getString because stringResource is composable and can't be called inside this
        // callback.
        Dialog.SAVE_SEGMENT -> TextPrompt(
            stringResource(R.string.save_as_segment), stringResource(R.string.segment_name),
            segment?.name.orEmpty(), stringResource(R.string.save),
            onDismiss = { dialog = Dialog.NONE },
            onConfirm = { name ->
                dialog = Dialog.NONE
                m.saveSegment(state, name) {
                    m.message = ctx.getString(R.string.segment_saved)
                }
            },
        )
        // The segment null check guards the case where the segment is gone by the time the prompt
        // is confirmed.
        Dialog.RENAME_SEGMENT -> TextPrompt(
            stringResource(R.string.segment_rename), stringResource(R.string.segment_name),
            segment?.name.orEmpty(), stringResource(R.string.save),
            onDismiss = { dialog = Dialog.NONE },
            onConfirm = { name ->
                dialog = Dialog.NONE
                segment ?: return@TextPrompt
                m.run { updateSegmentAndReload(m, segment, name, state, listId) }
            },
        )
        // After deleting, the callback pops back, because the view it showed is gone.
        Dialog.DELETE_SEGMENT -> Confirm(
            stringResource(R.string.segment_delete),
            stringResource(R.string.segment_delete_text, segment?.name.orEmpty()),
            stringResource(R.string.delete),
            onDismiss = { dialog = Dialog.NONE },
            onConfirm = { dialog = Dialog.NONE; segment ?: return@Confirm; m.deleteSegment(segment) { m.pop() } },
        )
        // Starts with an empty name. The callback receives the new list, and its name and
        // contactCount form the message.
        Dialog.SNAPSHOT -> TextPrompt(
            stringResource(R.string.snapshot_menu), stringResource(R.string.list_name),
            "", stringResource(R.string.create),
            onDismiss = { dialog = Dialog.NONE },
            onConfirm = { name ->
                dialog = Dialog.NONE
                m.snapshot(state, name) { l ->
                    m.message = ctx.getString(R.string.snapshot_done, l.name, fmtCount(l.contactCount))
                }
            },
        )
        // Confirming updates the local keys at once and stores them per listId, so the next entry
        // reads them from Prefs.
        Dialog.SHOWN_FIELDS -> ShownFieldsDialog(fields, shownKeys,
            onDismiss = { dialog = Dialog.NONE },
            onConfirm = { keys ->
                dialog = Dialog.NONE
                shownKeys = keys
                prefs.setShownFields(listId, keys)
            },
        )
    }
}

/**
 * NONE means no dialog is shown; each other value maps to exactly one branch of the when block
 * above.
 */
private enum class Dialog { NONE, RENAME, DELETE, SAVE_SEGMENT, RENAME_SEGMENT, DELETE_SEGMENT, SNAPSHOT, SHOWN_FIELDS }

/**
 * Lazy contact list with a shown-fields footer line.
 *
 * The scroll position starts from the one kept in [ListState] and is written back there
 * when the list leaves the composition, so it survives leaving the screen.
 */
@Composable
private fun ContactRows(
    m: ContactsModel, state: ListState, fields: List<Field>,
    shownKeys: List<String>, onShownFields: () -> Unit,
) {
    // The saved index and offset only seed the state on first composition; later changes to the
    // ListState fields don't move the list.
    val listState = rememberLazyListState(state.scrollIndex, state.scrollOffset)
    // Save the scroll position on leaving the composition.
    DisposableEffect(Unit) {
        // Keyed on Unit, so it is set up once; the returned result is what runs when the rows
        // leave the composition.
        ListScrollSaver(state, listState)
    }
    // Infinite scroll: load more once one of the last 10 rows is visible.
    val nearEnd by remember {
        // derivedStateOf means the effect below sees changes only when this boolean flips, not on
        // every scroll frame.
        derivedStateOf {
            val info = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // True when the last visible index reaches size - 10. With 50 contacts, index 40
            // qualifies. With fewer than 10 contacts, any visible row does, and the spinner or
            // footer rows, whose indices are at least size, count too.
            info != null && info.index >= state.contacts.size - 10
        }
    }
    // Re-runs when nearEnd flips or a page brings a new cursor, so a still-visible end keeps
    // loading; a null cursor means there are no more pages.
    LaunchedEffect(nearEnd, state.nextCursor) { if (nearEnd && state.nextCursor != null) m.loadMore(state) }
    // A new generation of results scrolls back to the top once.
    LaunchedEffect(state.generation) {
        // seenGeneration lives in ListState, not here, so each generation scrolls to the top only
        // once and a restored position isn't reset on return.
        if (state.generation != state.seenGeneration) {
            state.seenGeneration = state.generation
            listState.scrollToItem(0)
        }
    }
    // Built each recomposition and used for label lookup in both the rows and the footer.
    val byKey = fields.associateBy { it.key }

    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState, contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
    ) {
        val contacts = state.contacts
        // Keying by contact id keeps each row's identity when pages are appended or results
        // change.
        itemsIndexed(contacts, key = { _, c -> c.id }) { i, _ ->
            ContactRowItem(contacts, shownKeys, m, byKey)(this, i)
        }
        // The spinner row follows the contacts, so it also shows during loadMore.
        if (state.loading) item { Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() } }
        // The empty message needs a known total, so it doesn't flash before the first load
        // finishes.
        if (!state.loading && state.contacts.isEmpty() && state.total != null) item {
            Text(stringResource(R.string.no_contacts), Modifier.padding(24.dp), color = brandMuted)
        }
        // Last row: which fields are shown; tapping it opens the picker.
        if (fields.isNotEmpty()) item {
            // Keys whose field no longer exists are dropped. Shown [city, gone] with 3 fields
            // gives "city", 1 of 3; with no labels the text shows "-".
            val labels = shownKeys.mapNotNull { byKey[it]?.label }
            TextButton(onClick = onShownFields, Modifier.fillMaxWidth()) {
                Text(
                    stringResource(
                        R.string.shown_fields,
                        labels.joinToString(", ").ifEmpty { "-" },
                        labels.size, fields.size,
                    ),
                    color = brandMuted, fontSize = 13.sp,
                )
            }
        }
    }
}

/** One row: avatar, name, masked phone and the values of the shown fields. */
@Composable
internal fun ContactRow(c: Contact, fields: List<Field>, onClick: () -> Unit) {
    // Only fields with a non-blank value appear, as lowercase label, colon, value. A field
    // labelled "City" with value "Szeged" becomes "city: Szeged".
    val rest = fields.mapNotNull { f ->
        c.data[f.key]?.takeIf { it.isNotBlank() }?.let { "${f.label.lowercase()}: $it" }
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(c.name, c.phone)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight without fill lets the badge sit right after a short name, while a long
                // name shrinks and ends in an ellipsis.
                Text(
                    c.name.ifBlank { stringResource(R.string.no_name) },
                    Modifier.weight(1f, fill = false), color = brandDark,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (c.suppressed) SuppressedBadge(Modifier.padding(start = 8.dp))
            }
            // The masked phone always comes first, even with no field values; everything is cut to
            // one line.
            Text(
                (listOf(maskPhone(c.phone)) + rest).joinToString(" · "),
                color = brandMuted, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Multi-select of the shown fields. */
@Composable
private fun ShownFieldsDialog(
    fields: List<Field>, shownKeys: List<String>,
    onDismiss: () -> Unit, onConfirm: (List<String>) -> Unit,
) {
    // Seeded once from shownKeys when the dialog opens; the same MutableState is handed to each
    // row so toggles update it directly.
    val selection = remember { mutableStateOf(shownKeys.toSet()) }
    val selected by selection
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.shown_fields_title)) },
        text = {
            LazyColumn {
                itemsIndexed(fields) { i, _ ->
                    ShownFieldRow(fields, selection)(this, i)
                }
            }
        },
        // The result keeps the fields' own order, not the order of selection.
        confirmButton = {
            TextButton(onClick = { onConfirm(fields.map { it.key }.filter { it in selected }) }) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Chip text of a filter rule: field label, comparison and value(s). */
@Composable
fun ruleLabel(r: Rule, fields: List<Field>): String {
    // Built-in name and phone keys use string resources; other keys use the field's label, or the
    // raw key when no field matches.
    val field = when (r.field) {
        "name" -> stringResource(R.string.field_name)
        "phone" -> stringResource(R.string.field_phone)
        else -> fields.firstOrNull { it.key == r.field }?.label ?: r.field
    }
    val op = stringResource(cmpShort(r.cmp))
    // Arity 0 shows no value. Arity 2 shows a range without the operator: values ["10", "20"] on
    // Age give "Age: 10..20". Other arities show the first value; missing values become empty
    // strings.
    return when (r.cmp.arity) {
        0 -> "$field $op"
        2 -> "$field: ${r.values.getOrNull(0).orEmpty()}..${r.values.getOrNull(1).orEmpty()}"
        else -> "$field $op ${r.values.firstOrNull().orEmpty()}"
    }
}

/**
 * A small tinted pill in the error colour; ContactRow puts it after the name of a suppressed
 * contact.
 */
@Composable
fun SuppressedBadge(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.suppressed_badge),
        modifier
            .background(statusError.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = statusError, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}
