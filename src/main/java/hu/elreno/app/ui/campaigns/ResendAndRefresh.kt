/*
 * Resends an outgoing message through the contacts API, then refreshes campaign state from a
 * freshly fetched copy. The busy flag is cleared in finally, so it resets even when a call throws,
 * and the exception still propagates.
 */
package hu.elreno.app.ui.campaigns

import android.content.Context
import androidx.compose.runtime.MutableState
import hu.elreno.app.R
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.OutMessage
import hu.elreno.app.campaigns.message
import hu.elreno.app.campaigns.resendMessage
import hu.elreno.app.contacts.ContactsModel

suspend fun resendAndRefresh(
    contacts: ContactsModel,
    msg: OutMessage,
    context: Context,
    campaigns: CampaignsModel,
    busy: MutableState<Boolean>,
) = try {
    contacts.api.resendMessage(msg.id)
    // This notice is set once the resend returns, even if the refetch below later fails.
    contacts.message = context.getString(R.string.unknown_resent_msg)
    val updated = contacts.api.message(msg.id)
    campaigns.msg = updated
    // Replaces only the entry with the matching id and keeps list order; a null list stays null.
    campaigns.unknownList = campaigns.unknownList?.map { if (it.id == updated.id) updated else it }
    campaigns.loadUnknownSummary()
} finally {
    busy.value = false
}
