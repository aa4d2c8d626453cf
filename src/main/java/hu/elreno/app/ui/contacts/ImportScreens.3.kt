package hu.elreno.app.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Route
import hu.elreno.app.ui.GradientButton
import hu.elreno.app.ui.SectionLabel
import hu.elreno.app.ui.SimplePicker
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.InfoBox
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.statusError
import hu.elreno.app.ui.theme.statusWarn
import org.json.JSONObject

/* Oszlop-hozzárendelés és előnézet az importáláshoz.
 *
 * @param model az importálási képernyők mögötti nézet modellje
 */
@Composable
fun ImportMappingScreen(model: ContactsModel) {
    val imp = model.imp
    val job = imp.job
    // nincs betöltött fájl: vissza az előző képernyőre
    if (job == null) {
        // Navigation runs in an effect, not during composition, and the Unit key makes it fire
        // once; the early return keeps the screen from drawing without a job.
        LaunchedEffect(Unit) { model.pop() }
        return
    }
    Column(Modifier.fillMaxSize()) {
        // Going back cancels the import job before leaving, so no job stays open.
        TopBar(stringResource(R.string.import_title), onBack = {
            imp.cancel()
            model.pop()
        }, true) {}

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FileCard(job)

            // The sheet picker appears only when the file has more than one sheet.
            if (job.sheets.size > 1) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.import_sheet),
                        Modifier.width(110.dp),
                        color = brandMuted,
                    )
                    // A null sheet is shown as an empty selection.
                    SimplePicker(
                        current = job.sheet.orEmpty(),
                        options = job.sheets.map { "${it.first} (${fmtCount(it.second)})" },
                        onSelect = { i -> imp.configure(JSONObject().put("sheet", job.sheets[i].first)) },
                    )
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.import_header_row),
                    Modifier.width(110.dp),
                    color = brandMuted,
                )
                // The header row stays in 1..20 only because these buttons are disabled at the
                // bounds. Both are also disabled while busy, so taps cannot stack configure calls.
                OutlinedButton(
                    onClick = { imp.configure(JSONObject().put("header_row", job.headerRow - 1)) },
                    enabled = !imp.busy && job.headerRow > 1,
                ) { Text("−") }
                Text(
                    stringResource(R.string.import_header_row_n, job.headerRow),
                    Modifier.padding(horizontal = 12.dp),
                    color = brandDark,
                    fontWeight = FontWeight.SemiBold,
                )
                OutlinedButton(
                    onClick = { imp.configure(JSONObject().put("header_row", job.headerRow + 1)) },
                    enabled = !imp.busy && job.headerRow < 20,
                ) { Text("+") }
            }

            SectionLabel(stringResource(R.string.import_mapping))
            WhiteBox {
                job.columns.forEachIndexed { index, column ->
                    if (index > 0) HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
                    MappingRow(
                        job = job,
                        col = column.col,
                        header = column.header.ifBlank {
                            stringResource(R.string.import_col_letter, column.letter)
                        },
                        samples = column.samples,
                        error = job.mappingErrors["col.${column.col}"],
                        onMap = { map -> imp.setMapping(column.col, map) },
                    )
                }
            }
            listOfNotNull(job.mappingErrors["phone"], job.mappingErrors["mapping"])
                .forEach { Text(it, color = statusError) }

            if (job.preview.isNotEmpty()) {
                SectionLabel(stringResource(R.string.import_preview))
                WhiteBox {
                    // Only the first three preview rows are shown.
                    job.preview.take(3).forEachIndexed { index, preview ->
                        if (index > 0) HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
                        Column(Modifier.padding(12.dp)) {
                            Text(
                                "${stringResource(R.string.import_row_n, preview.rowNo)} · ${preview.name ?: "-"}",
                                color = brandDark, fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                preview.error ?: (listOfNotNull(preview.phone) + preview.data.values).joinToString(" · "),
                                color = if (preview.error != null) statusError else brandMuted,
                                fontSize = 13.sp, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            )
                            // Values the import will drop are listed separately as a warning.
                            if (preview.dropped.isNotEmpty()) {
                                Text(
                                    stringResource(R.string.import_dropped_values,
                                        preview.dropped.values.joinToString(", ")),
                                    color = statusWarn, fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
            InfoBox(stringResource(R.string.import_server_note))
            job.errorMessage?.let { Text(it, color = statusError) }

            GradientButton(
                text = stringResource(
                    if (imp.busy) R.string.import_checking else R.string.import_preview_button,
                ),
                enabled = !imp.busy && job.mappingErrors.isEmpty(),
                onClick = { imp.validate { model.push(Route.ImportSummary) } },
            )
            if (imp.busy) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                }
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}
