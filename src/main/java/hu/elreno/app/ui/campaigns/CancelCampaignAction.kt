package hu.elreno.app.ui.campaigns

import android.content.Context
import hu.elreno.app.R
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.cancelCampaign
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.ui.fmtCount

/** Cancel the campaign, report how many sends were cancelled, then refresh
 *  the detail and the list. */
internal suspend fun cancelCampaignAction(
    c: ContactsModel, camp: Campaign, m: CampaignsModel, ctx: Context,
) {
    val (campaign, cancelled) = c.api.cancelCampaign(camp.id)
    // The campaign returned by the cancel call becomes current, so the detail shows its new state
    // without waiting for the list reload.
    m.current = campaign
    c.message = ctx.getString(R.string.campaign_cancelled_msg, fmtCount(cancelled))
    m.load()
}
