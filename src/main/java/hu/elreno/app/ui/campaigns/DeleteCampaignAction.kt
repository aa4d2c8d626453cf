/*
 * Deletes a draft through the API, clears the current campaign, returns to the list route and
 * reloads the list.
 */
package hu.elreno.app.ui.campaigns

import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.deleteCampaign
import hu.elreno.app.contacts.ContactsModel

internal suspend fun deleteCampaignAction(
    c: ContactsModel, draft: Campaign, m: CampaignsModel,
) {
    // If this call throws, none of the later steps run, so the model stays as it was.
    c.api.deleteCampaign(draft.id)
    m.current = null
    m.popTo(CRoute.List)
    m.load()
}
