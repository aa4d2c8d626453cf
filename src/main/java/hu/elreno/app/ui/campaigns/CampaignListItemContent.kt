/*
 * Renders one campaign row of a lazy list. The item at the given index is cast to Campaign and
 * drawn by CampaignRow at full width with vertical padding. A tap runs a CampaignOpenAction, and a
 * faint divider follows each row.
 */
package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted

private class CampaignListItemContent(
    private val items: List<Any?>,
    private val m: CampaignsModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every item at this index must be a Campaign; any other type throws ClassCastException.
        val c = items[i] as Campaign
        // Because remember is keyed on the model and the campaign, the same click action is kept
        // across recompositions until either of them changes.
        CampaignRow(
            c,
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(m, c) { CampaignOpenAction(m, c) })
                .padding(vertical = 12.dp),
        )
        // Drawing the muted brand colour at 12% opacity keeps the separator light.
        HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
    }
}
