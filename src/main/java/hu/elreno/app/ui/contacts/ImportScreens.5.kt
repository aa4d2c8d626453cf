package hu.elreno.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Route
import hu.elreno.app.ui.GradientButton
import hu.elreno.app.ui.SectionLabel
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandSecondary
import hu.elreno.app.ui.theme.statusError
import hu.elreno.app.ui.theme.statusOk
import hu.elreno.app.ui.theme.statusWarn

@Composable
fun ImportSummaryScreen(model: ContactsModel) {
    val ctx = LocalContext.current
    val imp = model.imp
    val job = imp.job
    // Without a job there is nothing to show. Navigation runs inside LaunchedEffect rather than
    // during composition, and the early return renders nothing in the meantime.
    if (job == null) {
        LaunchedEffect(Unit) { model.popTo(Route.Lists) }
        return
    }
    // Missing stats are treated as empty, so every count below reads 0.
    val stats = job.stats ?: emptyMap()
    // Consent lives only in remembered state, so it starts unchecked each time this screen enters
    // composition.
    var consent by remember { mutableStateOf(false) }
    // The commit count adds updated contacts only in "update" mode. For example, new 40 and
    // updated 5 gives 45 in update mode and 40 otherwise. The button stays disabled while this is
    // 0.
    val newCount = (stats["new"] ?: 0) + if (job.dedupMode == "update") stats["updated"] ?: 0 else 0
    // Missing and invalid phones are shown as one tappable row. For example, 3 missing plus 2
    // invalid gives 5.
    val badPhone = (stats["missing_phone"] ?: 0) + (stats["invalid_phone"] ?: 0)

    Column(Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.import_title), { model.pop() }) { }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionLabel(stringResource(R.string.import_target))
            WhiteBox {
                val listName = job.listName ?: job.newListName ?: ""
                Text(
                    listName + " · " + stringResource(
                        when {
                            // A null listId means a new list is being created, so the dedup note
                            // applies only to an existing list.
                            job.listId == null -> R.string.import_target_new_list_note
                            job.dedupMode == "skip" -> R.string.import_dedup_skip_short
                            else -> R.string.import_dedup_update_short
                        }
                    ),
                    color = brandDark,
                    modifier = Modifier.padding(16.dp),
                )
            }
            SectionLabel(stringResource(R.string.import_summary))
            WhiteBox {
                // The "new" row is always shown, even at 0. The rows below appear only when their
                // count is above 0.
                StatRow(statusOk, stringResource(R.string.import_stat_new), null, stats["new"] ?: 0)
                if ((stats["updated"] ?: 0) > 0)
                    StatRow(brandSecondary, stringResource(R.string.import_stat_updated),
                        stringResource(R.string.import_stat_updated_note), stats["updated"] ?: 0)
                if ((stats["skipped_existing"] ?: 0) > 0)
                    StatRow(brandMuted, stringResource(R.string.import_stat_skipped),
                        stringResource(R.string.import_stat_skipped_note), stats["skipped_existing"] ?: 0)
                if ((stats["duplicate_in_file"] ?: 0) > 0)
                    StatRow(brandMuted.copy(alpha = .5f), stringResource(R.string.import_stat_dup),
                        stringResource(R.string.import_stat_dup_note), stats["duplicate_in_file"] ?: 0)
                if (badPhone > 0)
                    StatRow(statusError, stringResource(R.string.import_stat_bad_phone),
                        stringResource(R.string.import_stat_see_rows, badPhone), badPhone,
                        onClick = { model.push(Route.ImportErrors) })
                if ((stats["suppressed"] ?: 0) > 0)
                    StatRow(statusWarn, stringResource(R.string.import_stat_suppressed),
                        stringResource(R.string.import_stat_suppressed_note), stats["suppressed"] ?: 0)
                if ((stats["values_dropped"] ?: 0) > 0)
                    StatRow(statusWarn, stringResource(R.string.import_stat_dropped),
                        stringResource(R.string.import_stat_dropped_note), stats["values_dropped"] ?: 0)
            }
            // When bad phones exist, their row already links to the errors screen, so this
            // separate link appears only for the other errors.
            if (job.errorCount > 0 && badPhone == 0) {
                TextButton(onClick = { model.push(Route.ImportErrors) }) {
                    Text(stringResource(R.string.import_see_errors, job.errorCount))
                }
            }
            // Consent gate: the commit button stays disabled until it is checked.
            Row(
                Modifier.fillMaxWidth()
                    .background(statusWarn.copy(alpha = .12f), RoundedCornerShape(16.dp))
                    .clickable { consent = !consent }
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Checkbox(checked = consent, onCheckedChange = { consent = it })
                Column {
                    Text(job.consentText, color = brandDark, fontSize = 14.sp)
                    Text(
                        stringResource(R.string.import_consent_source, job.fileName),
                        color = brandMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            job.errorMessage?.let { Text(it, color = statusError) }
            if (imp.stillRunning) Text(stringResource(R.string.import_still_running), color = statusWarn)
            // Requiring !imp.busy keeps a second tap from starting another commit while one is
            // running.
            GradientButton(
                text = if (imp.busy) stringResource(R.string.import_importing)
                else stringResource(R.string.import_commit, fmtCount(newCount)),
                enabled = consent && newCount > 0 && !imp.busy,
            ) {
                // The order matters. The list stack is reset and reloaded before the imported list
                // is opened on top of it. The message uses ctx.getString because stringResource
                // cannot be called outside composition.
                imp.commit { done ->
                    model.setMessage(ctx.getString(R.string.import_done, fmtCount(done.stats?.get("new") ?: 0), fmtCount(done.stats?.get("updated") ?: 0)))
                    imp.finish()
                    model.popTo(Route.Lists)
                    model.loadLists()
                    done.listId?.let { model.openList(it) }
                }
            }
            if (imp.busy) Box(Modifier.fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp)) }
            Spacer(Modifier.size(24.dp))
        }
    }
}
