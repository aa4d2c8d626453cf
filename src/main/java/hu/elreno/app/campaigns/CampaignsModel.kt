/*
 * Holds Compose-observable state for the campaign screens: a back stack of CRoute values, the
 * campaign list, the current campaign with its plan, billing data and paged "unknown" outgoing
 * messages. Network calls go through c.run, which returns a Job, and the assignments inside update
 * the fields the UI reads. The companion caches one instance for the most recent ContactsModel.
 */
package hu.elreno.app.campaigns

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hu.elreno.app.contacts.ContactsApi
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.net.ApiException
import java.io.IOException
import kotlinx.coroutines.Job

/**
 * A kampány-képernyők állapota, Compose-ra mappelve. A ContactsModelt (és annak
 * API-ját) használja; ContactsModelenként egyetlen példány él.
 */
class CampaignsModel private constructor(val c: ContactsModel) {
    val stack = mutableStateListOf<CRoute>(CRoute.List)
    var campaigns by mutableStateOf<List<Campaign>?>(null)
    var loading by mutableStateOf(false)
    var current by mutableStateOf<Campaign?>(null)
    var plan by mutableStateOf<CampaignPlan?>(null)
    var billing by mutableStateOf<Billing?>(null)
    var busy by mutableStateOf(false)
    var unknownOpen by mutableStateOf(0)
    var unknownMore by mutableStateOf(false)
    var unknownList by mutableStateOf<List<OutMessage>?>(null)
    var unknownCursor by mutableStateOf<String?>(null)
    var msg by mutableStateOf<OutMessage?>(null)

    val api: ContactsApi get() = c.api
    val route get() = stack.last()
    fun push(r: CRoute) { stack.add(r) }
    /**
     * The root route is never removed, so route (stack.last()) cannot fail on an empty list.
     * Returns false when already at the root.
     */
    fun pop(): Boolean = if (stack.size > 1) { stack.removeAt(stack.lastIndex); true } else false
    /**
     * If r is not on the stack, everything above the root is removed.
     */
    fun popTo(r: CRoute) { while (stack.size > 1 && stack.last() != r) stack.removeAt(stack.lastIndex) }

    fun load() {
        loading = true
        // loading is reset in finally so a failed request does not leave it set.
        c.run { try { campaigns = api.campaigns() } finally { loading = false } }
        loadUnknownSummary()
    }

    fun loadUnknownSummary(): Job = c.run {
        // Only the first UNKNOWN_PAGE messages are counted; a non-null cursor means more exist.
        // Errors other than HTTP 401 are swallowed here, but 401 is rethrown.
        try { val p = api.messages("unknown", null, null, UNKNOWN_PAGE); unknownOpen = p.data.count { it.canResend }; unknownMore = p.nextCursor != null }
        catch (e: ApiException) { if (e.http == 401) throw e }
        catch (e: IOException) { }
    }

    fun loadUnknown(campaignId: Long?, more: Boolean = false) {
        // cur is captured before c.run, so a "more" request uses the cursor of the previous page.
        if (!more) { unknownList = null; unknownCursor = null }
        val cur = unknownCursor
        c.run { val p = api.messages("unknown", campaignId?.toString(), if (more) cur else null, UNKNOWN_PAGE); unknownList = (if (more) unknownList else null).orEmpty() + p.data; unknownCursor = p.nextCursor }
    }

    fun openMessage(id: String) {
        // A cached copy is shown at once while the full message is fetched.
        msg = msg?.takeIf { it.id == id } ?: unknownList?.find { it.id == id }
        c.run { msg = api.message(id) }
    }

    fun open(id: Long) { current = campaigns?.find { it.id == id }; c.run { current = api.campaign(id) } }

    // létrehozás/mentés + terv-generálás egy lépésben
    fun saveAndPreview(id: Long?, name: String, listId: Long, segmentId: Long?, template: String, onError: (ApiException) -> Boolean) {
        busy = true
        c.run(onError) { try {
            val saved = api.saveCampaign(id, name, listId, segmentId, template, null)
            current = saved
            plan = api.previewCampaign(saved.id)
            // E.g. [List, X] becomes [List, Edit(7), Preview(7)], so going back from Preview
            // returns to editing the saved campaign.
            if (id == null) stack[stack.lastIndex] = CRoute.Edit(saved.id)   // az új kampány helyére Edit kerül a verembe
            push(CRoute.Preview(saved.id))
            load()
        } finally { busy = false } }
    }

    fun refreshPlan(id: Long): Job = c.run { plan = api.previewCampaign(id) }
    fun loadBilling(): Job = c.run { billing = api.billing() }

    companion object {
        const val UNKNOWN_PAGE = 50
        @Volatile private var instance: CampaignsModel? = null
        fun get(c: ContactsModel): CampaignsModel =
            instance?.takeIf { it.c === c } ?: synchronized(this) {
                instance?.takeIf { it.c === c } ?: CampaignsModel(c).also { instance = it }
            }
        fun reset() { instance = null }
    }
}
