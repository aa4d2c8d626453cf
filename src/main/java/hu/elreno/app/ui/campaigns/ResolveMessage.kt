/*
 * Confirms or dismisses an outgoing message depending on sent, then updates campaign state with
 * the copy the API returns. setBusy(false) runs in finally, whether or not a call throws.
 */
package hu.elreno.app.ui.campaigns

import android.content.Context
import hu.elreno.app.R
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.OutMessage
import hu.elreno.app.campaigns.confirmSent
import hu.elreno.app.campaigns.dismissMessage
import hu.elreno.app.contacts.ContactsModel

suspend fun resolveMessage(
    sent: Boolean,
    contacts: ContactsModel,
    msg: OutMessage,
    campaigns: CampaignsModel,
    context: Context,
    setBusy: (Boolean) -> Unit,
) = try {
    val updated = if (sent) contacts.api.confirmSent(msg.id) else contacts.api.dismissMessage(msg.id)
    campaigns.msg = updated
    // The resolved message leaves the unknown list rather than being replaced, and a null list
    // stays null.
    campaigns.unknownList = campaigns.unknownList?.filterNot { it.id == updated.id }
    // The same sent flag picks the confirmed or the dismissed notice.
    contacts.message = context.getString(if (sent) R.string.unknown_confirmed_msg else R.string.unknown_dismissed_msg)
    campaigns.loadUnknownSummary()
} finally {
    setBusy(false)
}
