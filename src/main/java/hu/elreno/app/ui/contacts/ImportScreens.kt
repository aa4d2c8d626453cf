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

/**
 * The upload limit is 10 MiB, which is 10,485,760 bytes.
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

@Composable
fun ImportStartScreen(model: ContactsModel, presetListId: Long?) {
    val ctx = LocalContext.current
    val imp = model.imp

    // Lists are null until loaded and fall back to empty. The remembered states below have no
    // keys, so they take their first values from this list and keep them after the lists arrive
    // later.
    val lists = model.lists ?: emptyList()
    // true: import into an existing list. Without a preset list the import starts in new-list mode.
    var sameNumber by remember { mutableStateOf(presetListId != null && lists.isNotEmpty()) }
    // Only meaningful in existing-list mode; defaults to the preset list, else the first list.
    var selectedListId by remember { mutableStateOf(presetListId ?: lists.firstOrNull()?.id) }
    // Used in new-list mode.
    var newListName by remember { mutableStateOf("") }
    // true selects skipping rows already in the list, false updating them.
    var updateExisting by remember { mutableStateOf(false) }
    val fileError = remember { mutableStateOf<String?>(null) }

    // On entry: drop a previous flow's start error and load the lists if they are missing.
    LaunchedEffect(Unit) {
        // Clearing the start error keeps an error from an earlier flow off this screen.
        imp.startError = null
        if (model.lists == null) model.loadLists()
    }

    // OpenDocument receives the MIME array at launch and returns a null Uri when the user cancels
    // the picker.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onFilePicked(
            ctx, imp, fileError, { sameNumber = it }, { selectedListId = it },
            { newListName = it }, { updateExisting = it }, model, uri,
        )
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.import_title), { model.pop() }, true) {}
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionLabel(stringResource(R.string.import_target))
            WhiteBox {
                contactPicker(lists, sameNumber, { sameNumber = it }, selectedListId,
                    { selectedListId = it }, newListName, { newListName = it })
            }
            if (sameNumber) {
                SectionLabel(stringResource(R.string.import_same_number))
                WhiteBox {
                    RadioRow(!updateExisting,
                        stringResource(R.string.import_dedup_update),
                        stringResource(R.string.import_dedup_update_note)) { updateExisting = false }
                    HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
                    RadioRow(updateExisting,
                        stringResource(R.string.import_dedup_skip),
                        stringResource(R.string.import_dedup_skip_note)) { updateExisting = true }
                }
            }
            InfoBox(stringResource(R.string.import_server_note))
            (fileError.value ?: imp.startError?.let { importErrorText(it) })?.let {
                // Only one message shows at a time, and a local file error wins over the flow's
                // start error.
                Text(it, color = statusError)
            }
            // The button is disabled while uploading. In existing-list mode it also stays disabled
            // until a list is selected. The id is null when there were no lists at first
            // composition.
            GradientButton(
                stringResource(if (imp.busy) R.string.import_uploading else R.string.import_pick_file),
                enabled = !imp.busy && (!sameNumber || selectedListId != null),
                onClick = { picker.launch(IMPORT_MIME) },
            )
            if (imp.busy) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp))
            }
            Text(stringResource(R.string.import_formats),
                fontSize = 12.sp,
                color = brandMuted, modifier = Modifier.padding(bottom = 24.dp))
        }
    }
}

private fun onFilePicked(
    ctx: Context, imp: ImportFlow, fileError: MutableState<String?>,
    setSameNumber: (Boolean) -> Unit, setListId: (Long) -> Unit,
    setName: (String) -> Unit, setUpdate: (Boolean) -> Unit, model: ContactsModel, uri: Uri?,
) {
    // A cancelled pick changes nothing and keeps any message already shown.
    if (uri == null) return
    // Both messages are cleared first, so whatever is shown afterwards belongs to this file.
    fileError.value = null
    imp.startError = null
    val cr = ctx.contentResolver
    // A null cursor or an empty result leaves the name null. The use block closes the cursor.
    val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
    // Providers may not report a display name or a size: fall back to the URI's last path
    // segment for the name, and to -1 for an unknown size.
    val safeName = name?.takeIf { it.isNotEmpty() }
        ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
        ?: "contacts"
    // A missing cursor, an empty result and a null SIZE column all map to -1.
    val size = cr.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
        if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else -1L
    } ?: -1L
    // An unknown size (-1) never exceeds the limit, so such files get past this check. The limit
    // is also handed to ImportPartSource.
    if (size > MAX_BYTES) { fileError.value = ctx.getString(R.string.import_file_too_large); return }
    try {
        val part = ImportPartSource(safeName, size, MAX_BYTES) { cr.openInputStream(uri)!! }
        // The flow is always started with preferSameNumber set and no existing list, whatever the
        // form shows. On success the form switches to existing-list mode on the list id the flow
        // returns, resets the name to the default and selects the update option.
        imp.prepare(part, preferSameNumber = true, existingListId = null, appId = model.state.lastSelectedAppId, proceed = {
            setSameNumber(true)
            setListId(it)
            setName(ctx.getString(R.string.import_new_list_default, ctx.getString(R.string.app_name)))
            setUpdate(false)
        }, fail = { e ->
            // API failures are shown through the flow's start error.
            if (e !is ApiException) fileError.value = e.message
        })
    } catch (e: Exception) {
        // This catches exceptions raised before or while starting the flow. An exception with no
        // message falls back to the file-missing text.
        fileError.value = e.message ?: ctx.getString(R.string.import_file_missing)
    }
}

@Composable
private fun contactPicker(
    lists: List<ContactList>,
    sameNumber: Boolean, setSameNumber: (Boolean) -> Unit,
    selectedListId: Long?, setListId: (Long) -> Unit,
    newListName: String, setName: (String) -> Unit,
) {
    RadioRow(sameNumber, stringResource(R.string.import_target_existing),
        stringResource(R.string.import_dedup_insert_note)) { setSameNumber(true) }
    // The per-list rows appear only in existing-list mode.
    if (sameNumber) lists.forEach { l ->
        RadioRow(selectedListId == l.id, "${l.name} (${formatCount(l.contactCount)})", onPick = { setListId(l.id) })
    }
    HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
    RadioRow(!sameNumber, stringResource(R.string.import_target_new),
        stringResource(R.string.import_dedup_insert_note)) { setSameNumber(false) }

    // New-list mode asks for the list's name with the contact-list form's own fields.
    if (!sameNumber) {
        ContactListFields(newListName, setName, null)
    }
}

@Composable
private fun RadioRow(
    selected: Boolean, title: String, note: String? = null, onPick: () -> Unit,
) {
    // The whole row is the click target, and indication set to null draws no ripple.
    Row(
        Modifier.fillMaxWidth().clickable(interactionSource = remember { MutableInteractionSource() },
            indication = null, onClick = onPick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onClick, taps on the button reach the row's handler.
        RadioButton(selected, null, colors = RadioButtonDefaults.colors(selectedColor = brandPrimary))
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title)
            if (note != null) Text(note, style = MaterialTheme.typography.bodySmall,
                color = brandMuted.copy(alpha = 0.8f))
        }
    }
}

/**
 * ImportBusyException is matched before the generic auth and not-found cases.
 */
@Composable
private fun importErrorText(e: ApiException): String = when (e) {
    // Reuses the setup screen's messages; the import conflict has its own.
    is ImportBusyException -> stringResource(R.string.import_busy)
    is ApiException.AuthError -> stringResource(R.string.setup_wrong_key)
    is ApiException.NotFound -> stringResource(R.string.setup_no_app)
    else -> e.code.let {
        // Error codes are compared as exact strings. Any other code falls through to message(e).
        if (it == "E_NO_PERMISSION") stringResource(R.string.setup_no_permission)
        else if (it == "E_SUBSCRIPTION_DEFICIT") stringResource(R.string.setup_subscription_deficit)
        else message(e)
    }
}
