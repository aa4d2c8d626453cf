package hu.elreno.app.ui.campaigns

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import hu.elreno.app.campaigns.CRoute
import hu.elreno.app.campaigns.CampaignPlan
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.store.Prefs
import java.time.LocalDate
import java.time.LocalTime

// This file holds a part of the campaign screens' top-level functions: the test-message
// sender and the close, confirm and cancel controls for the date and time pickers.
// Used here, declared in other parts:
// fun selectedSampleIndex(state: MutableIntState): Int
// fun setTestDialogVisible(state: MutableState<Boolean>, value: Boolean)
// fun setDatePickerVisible(state: MutableState<Boolean>, value: Boolean)
// fun setTimePickerVisible(state: MutableState<Boolean>, value: Boolean)
// fun testNumber(state: MutableState<String>): String
// fun setSelectedDate(state: MutableState<LocalDate>, date: LocalDate)
// fun setSelectedTime(state: MutableState<LocalTime>, time: LocalTime)

private fun sendTestMessage(
    model: CampaignsModel,
    contactsModel: ContactsModel,
    campaignId: Long,
    plan: CampaignPlan?,
    showTestDialog: MutableState<Boolean>,
    testNumberDraft: MutableState<String>,
    sampleIndex: MutableIntState,
    prefs: Prefs,
    context: Context,
) {
    // The dialog closes before the send starts, so it stays closed whether the send succeeds or
    // fails.
    setTestDialogVisible(showTestDialog, false)
    prefs.lastTestNumber = testNumber(testNumberDraft).trim()
    // getOrNull leaves contactId null when there is no plan, no samples, or the selected index is
    // out of range, instead of throwing.
    val contactId = plan?.samples?.getOrNull(selectedSampleIndex(sampleIndex))?.contactId
    // A 402 answer means the account is out of credit: refresh billing and show the no-credit screen.
    contactsModel.run({ e ->
        if (e.http == 402) {
            model.loadBilling()
            model.push(CRoute.NoCredit)
            // Returning true marks the 402 as handled here. Every other status returns false and
            // is left to contactsModel.run.
            true
        } else {
            false
        }
    }) {
        contactsModel.sendTestSms(
            toNumber = testNumber(testNumberDraft),
            campaignId = campaignId,
            contactId = contactId,
            context = context,
        )
    }
}

@Composable
private fun CloseButton(showTestDialog: MutableState<Boolean>) {
    androidx.compose.material3.TextButton(onClick = { setTestDialogVisible(showTestDialog, false) }) {
        Text(t("common_close"))
    }
}

@Composable
private fun DateConfirmButton(
    datePickerState: DatePickerState,
    selectedDate: MutableState<LocalDate>,
    showDatePicker: MutableState<Boolean>,
) {
    androidx.compose.material3.TextButton(onClick = {
        datePickerState.selectedDateMillis?.let {
            // DatePicker reports the chosen day as midnight UTC in epoch millis, so converting
            // through UTC keeps the same calendar day. The device zone would shift it a day back
            // west of UTC. If nothing is selected, the date stays unchanged but the picker still
            // closes.
            setSelectedDate(selectedDate, java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneId.of("UTC")).toLocalDate())
        }
        setDatePickerVisible(showDatePicker, false)
    }) {
        Text(t("campaign_composer_pick"))
    }
}

@Composable
private fun DateCancelButton(showDatePicker: MutableState<Boolean>) {
    androidx.compose.material3.TextButton(onClick = { setDatePickerVisible(showDatePicker, false) }) {
        Text(t("common_cancel"))
    }
}

@Composable
private fun ColumnScope.DatePickerContent(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}

@Composable
private fun TimePickerContent(timePickerState: TimePickerState) {
    TimePicker(state = timePickerState)
}

@Composable
private fun TimeConfirmButton(
    timePickerState: TimePickerState,
    selectedTime: MutableState<LocalTime>,
    showTimePicker: MutableState<Boolean>,
) {
    androidx.compose.material3.TextButton(onClick = {
        setSelectedTime(selectedTime, LocalTime.of(timePickerState.hour, timePickerState.minute))
        setTimePickerVisible(showTimePicker, false)
    }) {
        Text(t("campaign_composer_pick"))
    }
}

@Composable
private fun TimeCancelButton(showTimePicker: MutableState<Boolean>) {
    androidx.compose.material3.TextButton(onClick = { setTimePickerVisible(showTimePicker, false) }) {
        Text(t("common_cancel"))
    }
}
