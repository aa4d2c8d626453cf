package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.elreno.app.R
import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.ui.IconAction
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary

@Composable
private fun CampaignListScreen(model: CampaignsModel) {
    // Runs once when the screen enters composition, not on recomposition. Refresh reloads on
    // demand.
    LaunchedEffect(Unit) { model.load() }
    // The Box lets the FAB float over the column. The list's 96 dp bottom padding covers the FAB
    // plus its 20 dp margin, so the last row can scroll clear of the button.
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
            // The banner appears only when the count is positive. Tapping it opens the unknown
            // view with no preselection.
            if (model.unknownOpen > 0) {
                UnknownBanner(model.unknownOpen, model.unknownMore) { model.push(CRoute.Unknown(null)) }
            }
            // Read once into a local so the null and empty checks below smart-cast. Each branch
            // then sees the same list even if the property changes.
            val campaigns = model.campaigns
            // Null means not loaded yet and shows a spinner. An empty list means loaded with no
            // campaigns.
            when {
                campaigns == null -> Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) {
                    CircularProgressIndicator()
                }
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
                    // Keying by id keeps each row's state attached to its campaign when a reload
                    // reorders the list. Ids must be unique, because duplicate keys make
                    // LazyColumn throw.
                    items(campaigns, key = { it.id }) { campaign ->
                        CampaignRow(
                            c = campaign,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                                .clickable { model.push(CRoute.Detail(campaign.id)) },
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
            Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.campaign_new))
        }
    }
}
