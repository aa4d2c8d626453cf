/*
 * Renders the contact-lists screen from a ContactsModel. On first composition it loads lists if
 * the model holds none, then shows one of three states: a full spinner, an empty state with an
 * import button, or a single card that lists each contact list followed by its segments. The
 * lists, the loading flag, the segments and the segment counts all live in the model, and the
 * screen only reads them and calls back into it to navigate, reload or create. The one piece of
 * local state is whether the new-list prompt is open. ListRow and SegmentRow draw the card rows,
 * and each starts with a RowIcon tile.
 */
package hu.elreno.app.ui.contacts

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hu.elreno.app.R
import hu.elreno.app.contacts.ContactList
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Route
import hu.elreno.app.contacts.Segment
import hu.elreno.app.ui.IconAction
import hu.elreno.app.ui.TextPrompt
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.brandSecondary

/**
 * Contact lists: each list row with its size and its filter segments nested
 * underneath, buttons to import contacts (push the import screen) and a FAB
 * to create a list (prompt).
 */
@Composable
fun ListsScreen(m: ContactsModel) {
    // Kept with remember, so it survives recomposition but resets when the screen leaves the
    // composition. The floating button sets it to true, and both dismissing and confirming the
    // prompt set it back to false.
    var creating by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition. The null check skips
    // the reload when the model already holds lists, for example after returning from a pushed
    // screen. Explicit reloads go through the refresh action in the top bar.
    LaunchedEffect(Unit) { if (m.lists == null) m.loadLists() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(stringResource(R.string.lists_title), null) {
                IconAction(Icons.Filled.Refresh, stringResource(R.string.refresh)) { m.loadLists() }
            }

            // Reading m.lists once into a local lets the branches below smart-cast it to non-null.
            // Null means nothing is loaded yet, while an empty list means loading finished and
            // found no lists.
            val lists = m.lists
            when {
                lists == null -> Box(Modifier
                    .fillMaxWidth()
                    .padding(40.dp), Alignment.Center) { CircularProgressIndicator() }

                lists.isEmpty() -> Column(Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.lists_empty), fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.lists_empty_hint),
                        color = brandMuted)
                    OutlinedButton(
                        onClick = { m.push(Route.ImportStart(null)) },
                        modifier = Modifier.fillMaxWidth(),
                        content = ListsScreenLabels.emptyImportLabel,
                    )
                }

                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp)
                ) {
                    item {
                        Card(
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            // All lists sit in one Card inside a single lazy item, so they are
                            // composed together rather than lazily. A divider goes before every
                            // list row except the first, and before every segment row. Example:
                            // with list A holding one segment and list B holding none, the order
                            // is A, divider, segment, divider, B.
                            lists.forEachIndexed { index, cl ->
                                if (index > 0) HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
                                ListRow(cl) { m.openList(cl.id) }
                                // If the model has no segments entry for this list id, the result
                                // is an empty list, so the list row appears with nothing nested
                                // under it.
                                val segs = m.segments[cl.id].orEmpty()
                                segs.forEach { seg ->
                                    HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
                                    // The count is null when segmentCounts has no entry for this
                                    // segment id. SegmentRow then falls back to the subtitle text
                                    // without a count.
                                    SegmentRow(seg, m.segmentCounts[seg.id]) { m.openSegment(seg) }
                                }
                            }
                        }
                    }
                    item(content = ListsScreenLabels.sharedNoteItem)
                    item {
                        Spacer(Modifier.height(8.dp))
                    }
                    // The 96dp bottom content padding on the LazyColumn lets this last button
                    // scroll clear of the floating button.
                    item {
                        OutlinedButton(
                            onClick = { m.push(Route.ImportStart(null)) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                            content = ListsScreenLabels.importLabel,
                        )
                    }
                }
            }
        }

        // Declared after the Column inside the Box, so it draws on top of the list and stays
        // pinned to the bottom-end corner while the list scrolls.
        FloatingActionButton(
            onClick = { creating = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            containerColor = brandPrimary,
            contentColor = Color.White,
            content = ListsScreenLabels.newListIcon,
        )

        // Small spinner while refreshing lists that are already shown
        if (m.listsLoading && m.lists != null) {
            CircularProgressIndicator(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 64.dp)
                    .size(24.dp)
            )
        }
    }

    // The prompt is composed outside the Box. On confirm it closes itself first, then asks the
    // model to create the list, and the callback opens the list it receives by its id.
    if (creating) {
        TextPrompt(
            title = stringResource(R.string.list_new),
            label = stringResource(R.string.list_name),
            confirm = stringResource(R.string.create),
            onDismiss = { creating = false },
            onConfirm = { name ->
                creating = false
                m.createList(name) { m.openList(it.id) }
            }
        )
    }
}

@Composable
private fun ListRow(list: ContactList, onClick: () -> Unit) {
    // Because clickable comes before padding, the whole padded row is the touch target, not just
    // its content.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowIcon(Icons.Filled.Person)
        Column(Modifier
            .weight(1f)
            .padding(horizontal = 12.dp)) {
            Text(
                list.name,
                color = brandDark,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The list_meta string gets the list's contact count, formatted by fmtCount.
            Text(
                stringResource(R.string.list_meta, fmtCount(list.contactCount)),
                color = brandMuted,
                fontSize = 13.sp
            )
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = brandMuted)
    }
}

@Composable
private fun SegmentRow(seg: Segment, count: Int?, onClick: () -> Unit) {
    // The 40dp start padding, against 14dp in ListRow, indents segment rows 26dp deeper so they
    // read as children of the list row above.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 40.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowIcon(Icons.AutoMirrored.Filled.List, tint = brandSecondary)
        Column(Modifier
            .weight(1f)
            .padding(horizontal = 12.dp)) {
            Text(
                seg.name,
                color = brandDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A segment without a filter counts as having zero rules. Example: with count 120 and
            // a filter of 3 rules, segment_meta is used with the formatted 120 and 3. With a null
            // count, segment_meta_nocount is used with just 3.
            val ruleCount = seg.filter?.ruleCount() ?: 0
            val subtitle = if (count != null)
                stringResource(R.string.segment_meta, fmtCount(count), ruleCount)
            else
                stringResource(R.string.segment_meta_nocount, ruleCount)
            Text(subtitle, color = brandMuted, fontSize = 13.sp)
        }
    }
}

@Composable
private fun RowIcon(vector: ImageVector, tint: Color = brandPrimary) {
    // Draws a 40dp tile with the tint at 8% alpha on a 12dp rounded background, with the icon at
    // 22dp in full tint. List rows use the default brandPrimary, while segment rows pass
    // brandSecondary.
    Box(
        Modifier
            .size(40.dp)
            .background(tint.copy(alpha = 0.08f), RoundedCornerShape(12.dp)),
        Alignment.Center
    ) {
        // The content description is null because the row's text already carries its meaning, so
        // the icon is treated as decorative.
        Icon(vector, contentDescription = null, Modifier.size(22.dp), tint = tint)
    }
}
