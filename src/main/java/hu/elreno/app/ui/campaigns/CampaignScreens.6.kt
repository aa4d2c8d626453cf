package hu.elreno.app.ui.campaigns

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.campaigns.CampaignPlan
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.saveCampaign
import hu.elreno.app.campaigns.startCampaign
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.store.Prefs
import hu.elreno.app.ui.theme.brandMuted
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

private fun selectedIndex(state: MutableIntState) = state.intValue
private fun isScheduled(state: MutableState<Boolean>) = state.value
private fun setScheduled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun scheduleDate(state: MutableState<LocalDate>) = state.value
private fun scheduleTime(state: MutableState<LocalTime>) = state.value
private fun isSkipIncomplete(state: MutableState<Boolean>) = state.value
private fun setSkipIncomplete(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPreviewDialogShown(state: MutableState<Boolean>) = state.value
private fun setPreviewDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isConfirmShown(state: MutableState<Boolean>) = state.value
private fun setConfirmShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun incompleteMessage(state: MutableState<String?>) = state.value
private fun errorMessage(state: MutableState<String?>) = state.value
private fun inputText(state: MutableState<String>) = state.value

private val BUDAPEST: ZoneId = ZoneId.of("Europe/Budapest")

private fun startCampaignPreview(
    campaign: Campaign?, model: CampaignsModel, contacts: ContactsModel,
    errorState: MutableState<String?>, scheduledState: MutableState<Boolean>, dateState: MutableState<LocalDate>,
    timeState: MutableState<LocalTime>, incompleteState: MutableState<String?>, context: Context, skip: Boolean,
) {
    // With no campaign, nothing runs and the busy flag stays untouched.
    if (campaign == null) return
    model.busy = true
    setErrorMessage(errorState, null)
    val sendAt =
        if (isScheduled(scheduledState)) {
            // The picked date and time are read as Budapest wall-clock time, so the offset follows
            // daylight saving. For example, 09:00 is sent as 09:00+01:00 in winter and as
            // 09:00+02:00 in summer.
            LocalDateTime.of(scheduleDate(dateState), scheduleTime(timeState)).atZone(BUDAPEST).toOffsetDateTime().toString()
        } else {
            null
        }
    contacts.run({ e ->
            when {
                // A 402 status or an ended trial or subscription reloads billing and opens the
                // no-credit screen instead of showing an error.
                e.http == 402 || e.code == "trial_ended" || e.code == "subscription_inactive" -> {
                    model.loadBilling(); model.push(CRoute.NoCredit); true
                }
                // This is checked before the 422/409 branch, so incomplete recipients get their
                // own message whatever status they carry.
                e.code == "incomplete_recipients" -> {
                    setIncompleteMessage(incompleteState, e.message); true
                }
                e.http == 422 || e.http == 409 -> {
                    setErrorMessage(errorState, e.message); true
                }
                else -> false
            }
        }) {
            try {
                // Mentés az ütemezés miatt, majd indítás.
                if (campaign.sendAt != sendAt) {
                    // The campaign is saved only when the schedule differs from the stored one,
                    // compared as strings. Turning scheduling off sends null. A missing list id is
                    // sent as 0.
                    model.current = saveCampaign(
                        contacts.api, campaign.id, campaign.name, campaign.listId ?: 0L, campaign.segmentId,
                        campaign.template, sendAt,
                    )
                }
                val started = startCampaign(contacts.api, campaign.id, skip)
                model.current = started
                contacts.message = context.getString(
                    if (started.status == "scheduled") R.string.campaign_scheduled_msg else R.string.campaign_started_msg,
                )
                // A lista fölé kerüljön a részletezés: Vissza a listához.
                model.popTo(CRoute.List)
                model.load()
                model.push(CRoute.Detail(started.id))
            } finally {
                // This runs in finally, so the busy flag is cleared even when saving or starting
                // throws.
                model.busy = false
            }
        }
}

@Composable
private fun CampaignPreviewInput(inputState: MutableState<String>) {
    Column {
        Text(
            stringResource(R.string.campaign_test_note), color = brandMuted, fontSize = 13.sp,
        )
        OutlinedTextField(
            value = inputState.value,
            onValueChange = { setInputText(inputState, it) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Telefonszám") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
    }
}

@Composable
private fun CampaignPreviewSendButton(
    prefs: Prefs, plan: CampaignPlan, contacts: ContactsModel, model: CampaignsModel, id: Long,
    context: Context, inputState: MutableState<String>, cntState: MutableState<String>, selectedIndexState: MutableIntState,
) {
    TextButton(
        onClick = {
            onPreviewSendClick(
                prefs, plan, contacts, cntState, inputState, selectedIndexState, model, id, context,
            )
        },
        enabled = inputText(inputState).isNotBlank(),
    ) { Text("Küldés") }
}
