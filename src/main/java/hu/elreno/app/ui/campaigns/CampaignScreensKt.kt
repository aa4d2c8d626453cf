package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.store.Prefs
import hu.elreno.app.ui.Confirm
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.maskPhone
import hu.elreno.app.ui.GradientButton
import hu.elreno.app.ui.SectionLabel
import hu.elreno.app.ui.theme.BrandDark
import hu.elreno.app.ui.theme.BrandGradient
import hu.elreno.app.ui.theme.BrandMuted
import hu.elreno.app.ui.theme.BrandPrimary
import hu.elreno.app.ui.theme.StatusError
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Campaign preview: sample messages, warnings, timing choice, cost, the start button,
// and the test, date, time and incomplete-data dialogs.
@Composable
private fun CampaignPreviewScreen(model: CampaignsModel, id: Long) {
    val context = LocalContext.current
    val c = model.c
    val prefs = remember { Prefs(context) }
    // The model's current campaign is used only when its id matches. Otherwise campaign is null
    // and the spinner stays up.
    val campaign = model.current?.takeIf { it.id == id }
    val plan = model.plan
    // Keyed on id, and the plan is fetched only when none is loaded yet.
    LaunchedEffect(id) { if (plan == null) model.refreshPlan(id) }

    var sampleIndex by remember { mutableIntStateOf(0) }
    var scheduled by remember { mutableStateOf(false) }
    // The schedule defaults to tomorrow at 09:00 Budapest time. These values are used only when
    // the scheduled option is chosen.
    var date by remember { mutableStateOf(LocalDate.now(BUDAPEST).plusDays(1)) }
    var time by remember { mutableStateOf(LocalTime.of(9, 0)) }
    var datePicker by remember { mutableStateOf(false) }
    var timePicker by remember { mutableStateOf(false) }
    var testDialog by remember { mutableStateOf(false) }
    var incompleteWarning by remember { mutableStateOf<String?>(null) }
    var startError by remember { mutableStateOf<String?>(null) }

    // Starts or schedules the campaign; incomplete contact data first asks for confirmation.
    fun start(allowIncomplete: Boolean) {
        // Returns without doing anything when no matching campaign is loaded.
        val campaign = campaign ?: return
        // A scheduled start sends the chosen date and time as wall-clock time in Budapest,
        // converted to epoch milliseconds. Null means start now. For example, 2030-03-05 09:00 in
        // Budapest is 08:00 UTC.
        model.start(
            context = context,
            c = c,
            campaignId = campaign.id,
            scheduledInstant = if (scheduled) date.atTime(time).atZone(BUDAPEST).toInstant().toEpochMilli() else null,
            confirmedIncomplete = allowIncomplete
        ) { warning, error ->
            when {
                // A warning takes precedence over an error. The warning opens the incomplete-data
                // dialog, and that dialog restarts with allowIncomplete set to true.
                warning != null -> incompleteWarning = warning
                error != null -> startError = error
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.campaign_preview_title), onBack = { model.pop() })
        // The spinner shows until both the plan and the matching campaign are present.
        if (plan == null || campaign == null) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // getOrNull turns an out-of-range index into null, so an empty sample list shows
                // the no-sendable message instead of throwing.
                val sample = plan.samples.getOrNull(sampleIndex)
                if (sample != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = { sampleIndex -= 1 },
                            enabled = sampleIndex > 0,
                            content = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
                        )
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "${sample.name.ifBlank { "-" }} · ${maskPhone(sample.to)}",
                                color = BrandDark, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                            // The denominator is plan.sendable, not samples.size. For example, a
                            // counter can read "2 / 1 250" while only a few samples can be paged.
                            Text(
                                "${sampleIndex + 1} / ${fmtCount(plan.sendable)}",
                                color = BrandMuted, fontSize = 13.sp
                            )
                        }
                        // The upper bound keeps sampleIndex at or below the last sample index. The
                        // left button stops it at 0.
                        IconButton(
                            onClick = { sampleIndex += 1 },
                            enabled = sampleIndex < plan.samples.size - 1,
                            content = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
                        )
                    }
                    Text(
                        sample.body,
                        Modifier.fillMaxWidth().background(BrandGradient, RoundedCornerShape(18.dp)).padding(16.dp),
                        color = Color.White, fontSize = 16.sp
                    )
                    // Only the encoding "gsm7" is labelled GSM; every other value is shown as
                    // Unicode.
                    Text(
                        stringResource(R.string.campaign_sample_parts, sample.parts, if (sample.encoding == "gsm7") "GSM" else "Unicode"),
                        color = BrandMuted, fontSize = 12.sp
                    )
                } else {
                    Text(stringResource(R.string.campaign_no_sendable), color = StatusError)
                }

                // Unknown variables are shown as {{name}} and block the start button. Missing
                // values only produce a warning with a count per variable.
                if (plan.unknownVariables.isNotEmpty()) Warn(stringResource(R.string.campaign_unknown_vars, plan.unknownVariables.joinToString(", ") { "{{$it}}" }))
                for ((variable, count) in plan.missingByVariable)
                    Warn(stringResource(R.string.campaign_missing_var, fmtCount(count), "{{$variable}}"))

                // Skip reasons with a zero count are dropped, and the whole line is hidden when
                // every count is zero.
                val skippedNonZero = plan.skipped.filterValues { it > 0 }
                if (skippedNonZero.isNotEmpty()) {
                    Text(
                        stringResource(R.string.campaign_skipped, skippedNonZero.map { (reason, count) -> "${skipLabel(reason)}: ${fmtCount(count)}" }.joinToString(", ")),
                        color = BrandMuted, fontSize = 13.sp
                    )
                }

                OutlinedButton(
                    onClick = { testDialog = true },
                    enabled = sample != null,
                    border = BorderStroke(2.dp, BrandPrimary),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.campaign_test_sms)) }

                SectionLabel(stringResource(R.string.campaign_timing))
                TimingOption(
                    selected = !scheduled, label = stringResource(R.string.campaign_now), detail = null,
                    onClick = { scheduled = false }
                )
                // The date is formatted with the HU locale, so the weekday name is localized, e.g.
                // "2030-03-05, kedd".
                val scheduleLabel = stringResource(R.string.campaign_at,
                    date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd, EEEE", HU)),
                    time.format(DateTimeFormatter.ofPattern("HH:mm")))
                // The duration detail appears only when the plan supplies a minute estimate.
                val durationLabel = plan.minutes?.let {
                    stringResource(R.string.campaign_duration, fmtCount(plan.sendable), it)
                }
                TimingOption(
                    selected = scheduled, label = scheduleLabel, detail = durationLabel,
                    onClick = { scheduled = true }
                )
                if (scheduled) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { datePicker = true }) {
                            Text(stringResource(R.string.campaign_pick_date))
                        }
                        OutlinedButton(onClick = { timePicker = true }) {
                            Text(stringResource(R.string.campaign_pick_time))
                        }
                    }
                }
                Text(stringResource(R.string.campaign_quiet_note), color = BrandMuted, fontSize = 13.sp)
                Text(
                    stringResource(R.string.campaign_cost,
                        fmtCount(plan.sendable), fmtCredits(plan.perMessage),
                        fmtCredits(plan.creditsNeeded), fmtCredits(plan.creditsAvailable)),
                    color = BrandDark, fontSize = 13.sp
                )

                startError?.let { Text(it, color = StatusError) }
                // While busy, the label shows the starting text regardless of the timing choice.
                val startLabel = when {
                    model.busy -> stringResource(R.string.campaign_starting)
                    scheduled -> stringResource(R.string.campaign_schedule_n, fmtCount(plan.sendable))
                    else -> stringResource(R.string.campaign_start_n, fmtCount(plan.sendable))
                }
                // Starting is blocked while busy, when any unknown variable remains, or when
                // nothing is sendable. The first attempt never allows incomplete data.
                GradientButton(
                    text = startLabel,
                    enabled = !model.busy && plan.unknownVariables.isEmpty() && plan.sendable != 0,
                    onClick = { start(false) }
                )
                Spacer(Modifier.size(24.dp))
            }
        }
    }

    if (testDialog) {
        // This state is remembered inside the dialog's branch, so it is dropped when the dialog
        // closes. Each opening starts again from the last saved test number.
        var number by remember { mutableStateOf(prefs.lastTestNumber ?: "") }
        AlertDialog(
            onDismissRequest = { testDialog = false },
            confirmButton = {
                val sample = plan?.samples?.getOrNull(sampleIndex)
                TextButton(
                    enabled = sample != null && number.isNotBlank(),
                    onClick = {
                        prefs.lastTestNumber = number
                        testDialog = false
                        sample?.let { model.sendTest(context, c, id, number, it) }
                    }
                ) { Text(stringResource(R.string.campaign_test_send)) }
            },
            dismissButton = { TextButton(onClick = { testDialog = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.campaign_test_title)) },
            text = {
                OutlinedTextField(
                    number, { number = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.campaign_test_number)) },
                    singleLine = true
                )
            }
        )
    }

    if (datePicker) {
        // The date picker works in UTC-midnight milliseconds, so the local date is converted at
        // UTC rather than in Budapest. This keeps the picker from showing the day before or after.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { datePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // This is read back in UTC, the same zone used to seed the picker.
                        // Converting in a local zone west of UTC would give the previous day.
                        date = Instant.ofEpochMilli(it).atZone(ZoneId.of("UTC")).toLocalDate()
                    }
                    datePicker = false
                }) { Text(stringResource(R.string.action_ok)) }
            },
            dismissButton = { TextButton(onClick = { datePicker = false }) { Text(stringResource(R.string.action_cancel)) } }
        ) { DatePicker(pickerState) }
    }
    if (timePicker) {
        // The picker is seeded from the current choice and uses the 24-hour clock, matching the
        // HH:mm label.
        val pickerState = rememberTimePickerState(time.hour, time.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { timePicker = false },
            confirmButton = {
                TextButton(onClick = { time = LocalTime.of(pickerState.hour, pickerState.minute); timePicker = false }) {
                    Text(stringResource(R.string.action_ok))
                }
            },
            dismissButton = { TextButton(onClick = { timePicker = false }) { Text(stringResource(R.string.action_cancel)) } },
            text = { TimePicker(pickerState) }
        )
    }
    // Confirming clears the warning before retrying, so the dialog closes even if the retry yields
    // another warning or an error.
    incompleteWarning?.let { warning ->
        Confirm(
            stringResource(R.string.campaign_incomplete_title),
            "$warning\n\n${stringResource(R.string.campaign_incomplete_text)}",
            stringResource(R.string.campaign_skip_incomplete),
            onDismiss = { incompleteWarning = null },
            onOk = { incompleteWarning = null; start(true) }
        )
    }
}
