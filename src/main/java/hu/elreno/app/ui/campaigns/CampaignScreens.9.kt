package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hu.elreno.app.R
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.ui.InfoBox
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.statusWarn

// The no-credit screen shows the send-blocked notice, the balances and a web hint.
@Composable
private fun NoCreditScreen(model: CampaignsModel) {
    // These are copied into locals so the null checks below smart-cast. Each recomposition reads
    // them once.
    val billing = model.billing
    val plan = model.plan
    // Runs once when the screen enters composition, not on each recomposition. It re-reads
    // model.billing so the load is skipped when billing is already present.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (model.billing == null) model.loadBilling()
    }
    // Short-credits: billing allows sending, but the plan needs more credits
    // than are available.
    val shortCredits = billing != null &&
        billing.sendBlockedReason == null &&
        plan != null &&
        plan.creditsNeeded > plan.creditsAvailable
    Column(Modifier.fillMaxSize()) {
        // The title changes only when billing allows sending and needed credits exceed available
        // ones, for example 120 needed against 80 available.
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
                // plan is checked again because the shortCredits boolean does not smart-cast plan
                // to non-null.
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
                    // The reason is null both while billing is still loading and when billing has
                    // no block reason. blockedTitle and blockedText are called with that null.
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
            // The balances are hidden until billing loads. A missing monthly or top-up figure is
            // shown as 0.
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
