/*
 * Renders one lazy-list row for an OutMessage: an avatar, a title, a one-line time-and-text
 * summary and a DecisionChip, with a divider underneath. The class holds the message list and the
 * model, and Item is called from a LazyItemScope with an index into that list. Tapping the row
 * runs an OpenMessageAction built from the model and that message.
 */
package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.OutMessage
import hu.elreno.app.ui.Avatar
import hu.elreno.app.ui.maskPhone
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted

internal class UnknownListScreenItem(
    private val items: List<OutMessage>,
    private val model: CampaignsModel,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must fall inside items, or this line throws.
        val message = items[index]
        // Keyed on model and message, so recompositions reuse the same click action until either
        // one changes.
        val onClick = remember(model, message) { OpenMessageAction(model, message) }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(message.contactName.orEmpty(), message.to, 40.dp)
            // The weight lets this column take the width left between the avatar and the chip.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Shows the masked number when the message has no contact name.
                Text(
                    message.contactName ?: maskPhone(message.to),
                    color = brandDark, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Uses finalAt when set, otherwise createdAt. The list skips a null fmtAt result,
                // so the line shows either "time · text" or just the text.
                Text(
                    listOfNotNull(
                        fmtAt(message.finalAt ?: message.createdAt),
                        message.text ?: stringResource(R.string.unknown_text_purged_short),
                    ).joinToString(" · "),
                    color = brandMuted, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            DecisionChip(message)
        }
        // Drawn after the row, so every item ends with a faint divider.
        HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
    }
}
