/*
 * A no-argument callback that opens an outgoing message by making it the model's current message
 * and then pushing a message route with its id.
 */
package hu.elreno.app.ui.campaigns

import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.OutMessage

class OpenMessageAction(
    private val campaigns: CampaignsModel,
    private val msg: OutMessage,
) : () -> Unit {
    override fun invoke() {
        campaigns.msg = msg
        campaigns.push(CRoute.Message(msg.id))
    }
}
