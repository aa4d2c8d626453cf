/*
 * Sends a campaign test to the address held in shared Compose state, then shows a confirmation
 * through the contacts model's message.
 */
package hu.elreno.app.ui.campaigns

import android.content.Context
import androidx.compose.runtime.MutableState
import hu.elreno.app.R
import hu.elreno.app.campaigns.testCampaign
import hu.elreno.app.contacts.ContactsModel

internal class CampaignTestSender(private val c: ContactsModel, private val id: Long, private val sampleId: Long?, private val ctx: Context, private val to: MutableState<String>) {
    suspend fun send() {
        // The address is trimmed; sampleId may be null.
        c.api.testCampaign(id, to.value.trim(), sampleId)
        // Runs only if testCampaign returns without throwing.
        c.message = ctx.getString(R.string.campaign_test_sent)
    }
}
