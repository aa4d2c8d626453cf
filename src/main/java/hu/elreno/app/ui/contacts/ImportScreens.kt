/*
 * Runs a three-step contact import wizard and a screen listing failed rows, all in Jetpack
 * Compose. The start screen keeps the target choice (new list or existing list) and the dedup
 * choice in remembered MutableState holders. The document picker passes the chosen Uri to
 * pickedFileSelected, which checks the size and extension and then calls ImportFlow.upload. The
 * mapping and summary screens edit nothing locally: they render model.imp.job and send each change
 * through imp.configure, setMapping, validate or commit. Every later screen leaves at once when no
 * job exists, and the errors screen pages through rows with a cursor kept in local state.
 */
package hu.elreno.app.ui.contacts

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.contacts.ContactList
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.ImportFlow
import hu.elreno.app.net.ApiException
import hu.elreno.app.ui.GradientButton
import hu.elreno.app.ui.InfoBox
import hu.elreno.app.ui.SectionLabel
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.statusError
import androidx.compose.material3.OutlinedTextField
import hu.elreno.app.contacts.Route
import hu.elreno.app.ui.SimplePicker
import hu.elreno.app.ui.fmtCount
import java.io.IOException
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.font.FontWeight
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.statusWarn
import org.json.JSONObject
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import hu.elreno.app.contacts.FieldType
import hu.elreno.app.contacts.ImportJob
import hu.elreno.app.contacts.ImportMap
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TextButton
import hu.elreno.app.ui.theme.brandSecondary
import hu.elreno.app.ui.theme.statusOk
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import hu.elreno.app.contacts.ImportError
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.elreno.app.contacts.importErrors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * 10 × 1024 × 1024 gives 10,485,760 bytes.
 */
private const val MAX_BYTES = 10L * 1024 * 1024

// What the picker accepts: Excel/CSV first, plus a few common spellings.
private val IMPORT_MIME = arrayOf(
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-excel",
    "text/csv",
    "text/comma-separated-values",
    "application/csv",
    "text/plain",
)

/**
 * First wizard step. The remember blocks compute their initial values once, from presetListId and
 * the lists known at first composition. The mode and the default list therefore come from that
 * moment, and the holders keep their values across recompositions while the screen stays composed.
 */
@Composable
fun ImportStartScreen(model: ContactsModel, presetListId: Long?) {
    // The context is captured for the picker callback, which needs it for the content resolver and
    // for getString in its error messages.
    val ctx = LocalContext.current
    // imp supplies busy, which disables the pick button and swaps its label, and startError, which
    // is shown under the info box.
    val imp = model.imp

    // A null value means the lists are not loaded yet, and it is treated like an empty list.
    // Either way the existing-list option stays hidden and no default list is chosen.
    val lists = model.lists ?: emptyList()
    // true: import into an existing list. Without a preset list the import starts in new-list mode.
    val toExisting = remember { mutableStateOf(presetListId != null && lists.isNotEmpty()) }
    // The delegate and the helper functions read the same holder, so importToExisting always
    // matches readToExisting(toExisting).
    var importToExisting by toExisting
    // Only meaningful in existing-list mode; defaults to the preset list, else the first list.
    val selectedListId = remember { mutableStateOf(presetListId ?: lists.firstOrNull()?.id) }
    // Used in new-list mode.
    val newListName = remember { mutableStateOf("") }
    // true selects skipping rows already in the list, false updating them.
    val dedupSkip = remember { mutableStateOf(false) }
    // Update is the default, because dedupSkip starts as false.
    var skipExisting by dedupSkip
    // Holds a local check failure from pickedFileSelected, such as a file that is too large or has
    // the wrong type. It takes priority over imp.startError when shown.
    val fileError = remember { mutableStateOf<String?>(null) }

    // On entry: drop a previous flow's start error and load the lists if they are missing.
    LaunchedEffect(Unit) {
        imp.startError = null
        // Lists are fetched only when they are null. A list set that is loaded but empty is not
        // requested again.
        if (model.lists == null) model.loadLists()
    }

    // OpenDocument opens the system picker filtered by IMPORT_MIME. The callback gets the state
    // holders, not their values, so it reads the choices as they are when the user picks a file
    // rather than when the launcher was created.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pickedFileSelected(
            ctx, imp, fileError, toExisting, selectedListId,
            newListName, dedupSkip, model, uri,
        )
    }

    Column(Modifier.fillMaxSize()) {
        // StepLabel(1) shows "1 / 3" in the top bar, and back only pops the screen.
        TopBar(stringResource(R.string.import_title), { model.pop() }, true) { StepLabel(1) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionLabel(stringResource(R.string.import_target))
            WhiteBox {
                // ExistingListOptions writes the mode, the new-list name and the selected list id
                // straight into the shared holders.
                ExistingListOptions(lists, toExisting, newListName, selectedListId)
            }
            // The dedup choice is shown only for an existing list, but pickedFileSelected sends
            // its current value with every upload in either mode.
            if (importToExisting) {
                SectionLabel(stringResource(R.string.import_same_number))
                WhiteBox {
                    // The two radio rows are mutually exclusive because both read the same boolean
                    // with opposite polarity.
                    RadioRow(!skipExisting,
                        stringResource(R.string.import_dedup_update),
                        stringResource(R.string.import_dedup_update_note)) { skipExisting = false }
                    HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
                    RadioRow(skipExisting,
                        stringResource(R.string.import_dedup_skip),
                        stringResource(R.string.import_dedup_skip_note)) { skipExisting = true }
                }
            }
            InfoBox(stringResource(R.string.import_server_note))
            (fileError.value ?: imp.startError?.let { importErrorText(it) })?.let {
                Text(it, color = statusError)
            }
            // In existing-list mode a list id must be selected. For example, if the lists were
            // still null at first composition and there is no preset, selectedListId stays null
            // and the button stays disabled in that mode.
            GradientButton(
                stringResource(if (imp.busy) R.string.import_uploading else R.string.import_pick_file),
                enabled = !imp.busy && (!importToExisting || selectedListId.value != null),
                onClick = { picker.launch(IMPORT_MIME) },
            )
            // The spinner appears only while imp.busy is true, matching the uploading label on the
            // button.
            if (imp.busy) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp))
            }
            Text(stringResource(R.string.import_formats),
                fontSize = 12.sp,
                color = brandMuted, modifier = Modifier.padding(bottom = 24.dp))
        }
    }
}

/** Largest file accepted for import (10 MB), checked before the upload starts. */
private const val MAX_IMPORT_BYTES = 10L * 1024 * 1024

/**
 * These small accessors wrap the state holders. The start screen, the picker callback and
 * ExistingListOptions all reach the shared choices through them.
 */
private fun readToExisting(state: MutableState<Boolean>): Boolean = state.value

private fun writeToExisting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSelectedListId(state: MutableState<Long?>): Long? = state.value

private fun readNewListName(state: MutableState<String>): String = state.value

private fun readDedupSkip(state: MutableState<Boolean>): Boolean = state.value

private fun writeDedupSkip(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun writeError(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun writeNewListName(state: MutableState<String>, value: String) {
  state.value = value
}

/**
 * The parameter is a non-null Long, so a picker selection can change the chosen list but never
 * clear it.
 */
private fun writeSelectedListId(state: MutableState<Long?>, value: Long) {
  state.value = value
}

/** Handles a file picked for import: reads its name and size, rejects files that are too large
 *  or of an unsupported type, then starts the upload and opens the mapping screen when it is done.
 *
 *  @param newListName the start screen's name input for a new list (blank means the file name). */
private fun pickedFileSelected(
    context: Context,
    flow: ImportFlow,
    error: MutableState<String?>,
    toExisting: MutableState<Boolean>,
    selectedListId: MutableState<Long?>,
    newListName: MutableState<String>,
    dedupSkip: MutableState<Boolean>,
    model: ContactsModel,
    uri: Uri?,
) {
  // A null uri means the user closed the picker without choosing a file. Nothing changes then, not
  // even the error text.
  if (uri == null) return
  val resolver = context.contentResolver
  // Stays -1 when the provider reports no size. -1 passes the size check below and is sent to
  // upload as it is.
  var size = -1L
  // This fallback has no extension, so a file whose provider gives no DISPLAY_NAME fails the type
  // check below.
  var name = "import"
  // The projection order sets the cursor indices read below: 0 is DISPLAY_NAME and 1 is SIZE. use
  // closes the cursor even if reading throws.
  resolver.query(
                  uri,
                  arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                  null,
                  null,
                  null,
              )
              ?.use { cursor ->
                if (cursor.moveToFirst()) {
                  cursor.getString(0)?.let { display -> name = display }
                  // The isNull check keeps a missing size at -1 instead of reading it as 0 through
                  // getLong.
                  if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
              }
  // Clears an error from an earlier pick before the new checks run, so a valid file removes the
  // old message.
  writeError(error, null)
  // For example, a file of 10,485,760 bytes is accepted and one of 10,485,761 bytes is rejected.
  if (size > MAX_IMPORT_BYTES) {
    writeError(error, context.getString(R.string.import_too_large))
    return
  }
  // The extension decides the type, not the MIME filter. "Contacts.XLSX" gives "xlsx" and passes,
  // "notes.txt" gives "txt" and fails, and a name without a dot gives "" and fails.
  val ext = name.substringAfterLast('.', "").lowercase()
  if (ext !in setOf("xlsx", "xls", "csv")) {
    writeError(error, context.getString(R.string.import_bad_type))
    return
  }
  // The resolver's MIME type goes to upload as it is. When the provider reports none, the generic
  // binary type is used.
  val mime = resolver.getType(uri) ?: "application/octet-stream"
  // Target list id only for an existing list; a name (defaulting to the file name) only for a new one.
  val toId = if (readToExisting(toExisting)) readSelectedListId(selectedListId) else null
  // Trimming makes a name of only spaces count as blank. The fallback strips only the last
  // extension, so "clients.v2.xlsx" becomes the list name "clients.v2".
  val listName =
      if (!readToExisting(toExisting)) {
        readNewListName(newListName).trim().ifEmpty { name.substringBeforeLast('.') }
      } else null
  // The stream is passed as a lambda, so ImportFlow decides when to open it. A provider that
  // returns null makes that lambda throw IOException. The trailing lambda pushes the mapping route
  // when upload calls it.
  flow.upload(
      name,
      mime,
      size,
      { resolver.openInputStream(uri) ?: throw IOException("cannot open") },
      toId,
      listName,
      readDedupSkip(dedupSkip),
  ) { model.push(Route.ImportMapping) }
}

/**
 * Shows the new-list option first, with its name field when that option is selected. The
 * existing-list option and its picker appear only when at least one list exists.
 */
@Composable
private fun ExistingListOptions(
    lists: List<ContactList>,
    toExisting: MutableState<Boolean>,
    newListName: MutableState<String>,
    selectedListId: MutableState<Long?>,
) {
  RadioRow(
      selected = !readToExisting(toExisting),
      title = stringResource(R.string.import_new_list),
      onClick = { writeToExisting(toExisting, false) },
  )
  // The typed name stays in its holder while the user switches modes, so switching back to a new
  // list shows the same text again.
  if (!readToExisting(toExisting)) {
    OutlinedTextField(
        value = readNewListName(newListName),
        onValueChange = { writeNewListName(newListName, it) },
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
        placeholder = { Text(stringResource(R.string.import_new_list_hint)) },
        singleLine = true,
    )
  }
  if (lists.isNotEmpty()) {
    HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
    RadioRow(
        selected = readToExisting(toExisting),
        title = stringResource(R.string.import_existing_list),
        onClick = { writeToExisting(toExisting, true) },
    )
    if (readToExisting(toExisting)) {
      Box(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)) {
        // Becomes "" when no list has the selected id, for example when the id is null, so the
        // picker shows an empty current value.
        val selectedName =
            lists.firstOrNull { it.id == readSelectedListId(selectedListId) }?.name ?: ""
        // Options show the contact count; the displayed value is the plain name.
        val options = lists.map { l -> "${l.name} (${fmtCount(l.contactCount)})" }
        SimplePicker(
            current = selectedName,
            options = options,
            onSelect = { idx -> writeSelectedListId(selectedListId, lists[idx].id) },
        )
      }
    }
  }
}

/* Oszlop-hozzárendelés és előnézet az importáláshoz.
 *
 * @param model az importálási képernyők mögötti nézet modellje
 */
@Composable
fun ImportMappingScreen(model: ContactsModel) {
    // Every control on this screen sends a request through imp, and the screen redraws from the
    // job that imp exposes. The header row, sheet and mappings live in job, not in local state.
    val imp = model.imp
    val job = imp.job
    // nincs betöltött fájl: vissza az előző képernyőre
    if (job == null) {
        // Popping runs inside LaunchedEffect because navigating is a side effect. A Unit key fires
        // it once per entry, not on every recomposition.
        LaunchedEffect(Unit) { model.pop() }
        return
    }
    Column(Modifier.fillMaxSize()) {
        // Unlike the summary screen, back here first calls imp.cancel() and then pops.
        TopBar(stringResource(R.string.import_title), onBack = {
            imp.cancel()
            model.pop()
        }, true) { StepLabel(2) }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FileCard(job)

            // The sheet picker is shown only when the file has more than one sheet. Each entry
            // pairs a sheet name with its count.
            if (job.sheets.size > 1) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.import_sheet),
                        Modifier.width(110.dp),
                        color = brandMuted,
                    )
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
                // The stepper keeps the header row between 1 and 20. At row 3, "−" sends
                // {"header_row":2}. "−" is disabled at 1, "+" at 20, and both while busy.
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
                // A divider goes before every row except the first, so n columns get n − 1
                // dividers.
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
                        onPick = { map -> imp.setMapping(column.col, map) },
                    )
                }
            }
            // Errors under the keys "phone" and "mapping" are not tied to a column, so they are
            // listed under the mapping box.
            listOfNotNull(job.mappingErrors["phone"], job.mappingErrors["mapping"])
                .forEach { Text(it, color = statusError) }

            if (job.preview.isNotEmpty()) {
                SectionLabel(stringResource(R.string.import_preview))
                WhiteBox {
                    // Only the first three preview rows are shown, however many the job holds.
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
                                fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            // Values dropped from a row are listed in the warning color under that
                            // row.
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

            // Any entry in mappingErrors disables the button. The callback given to validate
            // pushes the summary route.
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

@Composable
private fun MappingRow(
    job: ImportJob,
    col: Int,
    header: String,
    samples: List<String>,
    error: String?,
    onPick: (ImportMap) -> Unit,
) {
    // A column with no entry in job.mapping is treated as skipped, which also makes its picker
    // show the placeholder style.
    val map = job.mapping.firstOrNull { it.col == col } ?: ImportMap(col, "skip")
    val nameLabel = stringResource(R.string.field_name)
    val phoneLabel = stringResource(R.string.import_target_phone)
    val skipLabel = stringResource(R.string.import_target_skip)
    // These labels follow the order of FieldType.entries, so newLabels[i] matches entry t in the
    // loop below.
    val newLabels = FieldType.entries.map { stringResource(typeLabel(it)) }

    // The order of this list is the index contract for onSelect: name, phone, each existing field,
    // one new field per FieldType, then skip. With two job fields that makes 1 + 1 + 2 + 5 + 1 =
    // 10 options, and index 4 is the first new-field option.
    val options = buildList<Pair<String, ImportMap>> {              // célok listája
        add(nameLabel to ImportMap(col, "name"))
        add(phoneLabel to ImportMap(col, "phone"))
        job.fields.forEach { add(it.label to ImportMap(col, "field", key = it.key)) }
        FieldType.entries.forEachIndexed { i, t ->
            add(stringResource(R.string.import_target_new, newLabels[i]) to
                ImportMap(col, "new_field", label = header, type = t))
        }
        add(skipLabel to ImportMap(col, "skip"))
    }
    // This sets the picker's current label. A "field" key missing from job.fields shows the raw
    // key, a new_field with no type shows as TEXT, and any other target shows as skip.
    val current = when (map.target) {
        "name" -> nameLabel
        "phone" -> phoneLabel
        "field" -> job.fields.firstOrNull { it.key == map.key }?.label ?: map.key.orEmpty()
        "new_field" -> stringResource(R.string.import_target_new,
            stringResource(typeLabel(map.type ?: FieldType.TEXT)))
        else -> skipLabel
    }

    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(header, color = brandDark, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (samples.isNotEmpty()) {
                    Text(samples.take(2).joinToString(" · "), color = brandMuted, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null,
                tint = brandMuted, modifier = Modifier.padding(horizontal = 6.dp).size(18.dp))
            // Only the option labels go to the picker. The chosen index picks the matching
            // ImportMap from options.
            SimplePicker(current, options.map { it.first }, isPlaceholder = map.target == "skip",
                onSelect = { onPick(options[it].second) })
        }
        if (error != null) {
            Text(error, color = statusError, fontSize = 12.sp)
        }
    }
}

/** The label of a field type, as a string resource id. */
internal fun typeLabel(t: FieldType): Int = when (t) {
    // The when has no else branch, so a new FieldType entry will not compile until it gets a label
    // here.
    FieldType.TEXT -> R.string.type_text
    FieldType.NUMBER -> R.string.type_number
    FieldType.DATE -> R.string.type_date
    FieldType.BOOL -> R.string.type_bool
    FieldType.PHONE -> R.string.type_phone
}

/**
 * Third wizard step. It shows the target, the counts from job.stats and a consent checkbox, and
 * commits the import. A successful commit ends the flow and returns to the lists.
 */
@Composable
fun ImportSummaryScreen(model: ContactsModel) {
    val ctx = LocalContext.current
    val imp = model.imp
    val job = imp.job
    if (job == null) {
        // With no job, this screen goes back to the Lists route instead of one step back, leaving
        // the whole wizard.
        LaunchedEffect(Unit) { model.popTo(Route.Lists) }
        return
    }
    // Null stats act as an empty map, so every count below reads as 0.
    val stats = job.stats ?: emptyMap()
    var consent by remember { mutableStateOf(false) }
    // Updated rows are counted only in update mode. With new 40 and updated 5, update mode gives
    // 45 and skip mode gives 40. This number labels the commit button and must be above 0 to
    // enable it.
    val newCount = (stats["new"] ?: 0) + if (job.dedupMode == "update") stats["updated"] ?: 0 else 0
    // Missing and invalid phones are added together. For example, 3 missing and 2 invalid give 5,
    // shown as one tappable row.
    val badPhone = (stats["missing_phone"] ?: 0) + (stats["invalid_phone"] ?: 0)

    Column(Modifier.fillMaxSize()) {
        // Back here only pops. It does not cancel the flow, so the mapping screen still has its
        // job.
        TopBar(stringResource(R.string.import_title), { model.pop() }) { StepLabel(3) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionLabel(stringResource(R.string.import_target))
            WhiteBox {
                // The name of an existing list comes first, then the new-list name, then "".
                val listName = job.listName ?: job.newListName ?: ""
                Text(
                    listName + " · " + stringResource(
                        when {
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
                // The new-rows line is always shown, even at 0. Each other line appears only when
                // its count is above 0.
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
                // Only the bad-phone line is tappable, and it opens the errors screen.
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
            // This link covers errors that have no bad-phone row, which would otherwise already
            // link to the same screen.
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
                // Tapping the checkbox or the row both change consent. It is local remembered
                // state, so it starts unchecked whenever the screen is composed again.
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
            // Shown while imp reports that the import is still running.
            if (imp.stillRunning) Text(stringResource(R.string.import_still_running), color = statusWarn)
            // The button needs consent, a newCount above 0 and a flow that is not busy. While busy
            // it shows the importing label instead of the count.
            GradientButton(
                text = if (imp.busy) stringResource(R.string.import_importing)
                else stringResource(R.string.import_commit, fmtCount(newCount)),
                enabled = consent && newCount > 0 && !imp.busy,
            ) {
                // The order matters: the message is set first, then the flow is finished, then the
                // app pops to Lists and reloads them. A list id in the result is opened last, on
                // top of Lists.
                imp.commit { done ->
                    model.message = ctx.getString(R.string.import_done, fmtCount(done.stats?.get("new") ?: 0), fmtCount(done.stats?.get("updated") ?: 0))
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

/** One summary line: a dot in [color], the title with an optional note, and the count. A row with
 *  [onClick] can be tapped. */
@Composable
private fun StatRow(color: Color, title: String, note: String?, count: Int, onClick: (() -> Unit)? = null) {
    // The click modifier is added only when onClick is given, so rows without it are not
    // clickable.
    Row(
        Modifier.fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, color = brandDark, fontWeight = FontWeight.SemiBold)
            if (note != null) Text(note, color = brandMuted, fontSize = 12.sp)
        }
        // The count uses the same color as the dot.
        Text(fmtCount(count), color = color, fontWeight = FontWeight.Bold)
    }
}

/**
 * Lists the failed rows of the current import one page at a time. rows builds up across pages,
 * next holds the cursor for the following page, and loadedOnce records whether any page has
 * loaded. The retry button uses loadedOnce to choose between the next page and starting over.
 */
@Composable
fun ImportErrorsScreen(m: ContactsModel) {
    val j = m.imp.job
    if (j == null) {
        // No job selected: leave the screen.
        LaunchedEffect(Unit) { m.pop() }
        return
    }
    // Rows from every loaded page are appended here. Only load(null) clears them.
    val rows = remember { mutableStateListOf<ImportError>() }
    var next by remember { mutableStateOf<Long?>(null) }
    // Loading starts as true, so the first frame shows the spinner instead of the empty-state
    // text.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    var failed by remember { mutableStateOf<String?>(null) }
    // Stays false until a page loads. Until then a retry starts from the first page.
    var loadedOnce by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Loads one page; a null cursor starts over from the first page.
    fun load(cursor: Long?) {
        // Clearing when starting over keeps rows from an earlier load from being shown twice.
        if (cursor == null) rows.clear()
        // A null next cursor means no further pages and hides "load more".
        loadErrors(scope, loadingState, { failed = it }, m, j, rows, { next = it }, { loadedOnce = it }, cursor)
    }

    // Keyed on the job id, so a different job reloads from the first page and the same job does
    // not reload on recomposition.
    LaunchedEffect(j.id) { load(null) }

    Column(Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.import_errors_title), { m.pop() }, subtitle = j.fileName)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        ) {
            items(rows.size) { ImportErrorsItemContent(rows)(this, it) }
            if (loading) {
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
            val err = failed
            if (err != null) {
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(err, color = statusError)
                        OutlinedButton(
                            onClick = { load(if (loadedOnce) next else null) },
                            modifier = Modifier.padding(top = 8.dp),
                        ) {
                            Text(stringResource(R.string.retry))
                        }
                    }
                }
            }
            // The "no errors" text appears only after a successful load that returned no rows,
            // never during loading or after a failure.
            if (!loading && failed == null && loadedOnce && rows.isEmpty()) {
                item {
                    Text(stringResource(R.string.import_errors_none))
                }
            }
            // "Load more" appears only when the last page returned a cursor and nothing is loading
            // or failed.
            if (!loading && failed == null && next != null) {
                item {
                    TextButton(
                        onClick = { load(next) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.import_more_errors))
                    }
                }
            }
        }
    }
}

// Wizard step label "1 / 3".
@Composable
private fun StepLabel(n: Int) = Text(
    "$n / 3",
    modifier = Modifier.padding(end = 16.dp),
    color = brandMuted,
    fontWeight = FontWeight.SemiBold,
)

/** Loads one page of failed rows starting at [cursor]. */
private fun loadErrors(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    setFailed: (String?) -> Unit,
    model: ContactsModel,
    job: ImportJob,
    items: SnapshotStateList<ImportError>,
    setNext: (Long?) -> Unit,
    setLoadedOnce: (Boolean) -> Unit,
    cursor: Long?,
) {
    // Loading is set and the old failure cleared before launching, so the spinner shows and the
    // error item goes away right away.
    loading.value = true
    setFailed(null)
    scope.launch {
        try {
            // The call returns a page of rows together with the cursor for the next page, which is
            // null when there is none.
            val (fetched, next) = model.api.importErrors(job.id, cursor)
            // The new page is appended to earlier pages. The first page starts from a list that
            // load(null) has already cleared.
            items.addAll(fetched)
            setNext(next)
            setLoadedOnce(true)
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so it is rethrown here to keep the
            // generic catch below from reporting a cancelled load as a failure.
            throw e
        } catch (e: ApiException) {
            // An expired session is reported to the model instead of shown as an error.
            if (e.http == 401) {
                // A 401 sets no error text, so the list shows no retry item for it.
                model.authLost = true
            } else {
                setFailed(ContactsModel.errorText(e))
            }
        } catch (_: Exception) {
            // Any other exception shows the generic error text from errorText(null).
            setFailed(ContactsModel.errorText(null))
        } finally {
            // Runs on every path, including cancellation, so loading never stays true after the
            // coroutine ends.
            loading.value = false
        }
    }
}

/** Import-specific API errors, else the shared mapping. */
@Composable
private fun importErrorText(e: ApiException): String = when (e.code) {
    "too_many_open" -> stringResource(R.string.import_too_many_open)
    "empty_file" -> stringResource(R.string.import_empty)
    "file_too_large" -> stringResource(R.string.import_too_large)
    "unsupported_file" -> stringResource(R.string.import_bad_type)
    "unreadable_file" -> stringResource(R.string.import_unreadable)
    "rate_limited" -> stringResource(R.string.err_too_many)
    else -> ContactsModel.errorText(e)
}

// Detected file summary: extension badge, file name and a meta line.
@Composable
private fun FileCardContent(job: ImportJob) {
    // Shows the file type as a badge, with the file name and a details line next to it.
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(44.dp).background(statusOk.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The badge is the uppercased extension cut to four characters. "contacts.xlsx" gives
            // "XLSX", and a name without a dot gives an empty badge.
            val tag = job.fileName.substringAfterLast('.', "").uppercase().take(4)
            Text(tag, color = statusOk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(job.fileName, color = brandDark, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull leaves out a size of 0 or less, a null sheet and a null row estimate,
            // so only the parts that exist are joined with " · ".
            val meta = listOfNotNull(
                fmtSize(job.fileSize),
                job.sheet,
                stringResource(R.string.import_header_short, stringResource(R.string.import_header_row_n, job.headerRow)),
                job.rowEstimate?.let { stringResource(R.string.import_rows, fmtCount(it)) },
            ).joinToString(" · ")
            Text(meta, color = brandMuted, fontSize = 13.sp)
        }
    }
}

/**
 * Returns null for sizes of 0 or less, such as -1. KB values round up: 1 and 1024 both give "1
 * KB", 1025 gives "2 KB" and 1,048,575 gives "1024 KB". From 1,048,576 bytes it uses one decimal
 * with the hu-HU decimal comma, so the result is "1,0 MB".
 */
private fun fmtSize(b: Long): String? = when {
    b <= 0L -> null
    b < 1024 * 1024 -> "${(b + 1023) / 1024} KB"
    else -> "%.1f MB".format(Locale.forLanguageTag("hu-HU"), b / (1024.0 * 1024.0))
}

@Composable
private fun RadioRow(selected: Boolean, title: String, note: String? = null, onClick: () -> Unit) {
    // The whole row and the radio button both call onClick, so tapping the title selects the
    // option too.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(top = 4.dp, end = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Column {
            Text(title, color = brandDark, fontWeight = FontWeight.SemiBold)
            if (note != null) Text(note, color = brandMuted, fontSize = 13.sp)
        }
    }
}

@Composable
private fun FileCard(job: ImportJob) {
    // Puts the file summary in the same white box style as the other sections.
    WhiteBox { FileCardContent(job) }
}
