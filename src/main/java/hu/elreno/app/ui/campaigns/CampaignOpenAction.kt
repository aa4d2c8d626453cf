/*
 * Click handler that makes the campaign current in the model and pushes a route for it.
 */
package hu.elreno.app.ui.campaigns

import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.campaigns.CampaignsModel

internal class CampaignOpenAction(
    private val m: CampaignsModel,
    private val c: Campaign
) : () -> Unit {
    override fun invoke() {
        m.current = c
        // A status of "draft" opens the editor, and any other status opens the detail view.
        m.push(if (c.status == "draft") CRoute.Edit(c.id) else CRoute.Detail(c.id))
    }
}
