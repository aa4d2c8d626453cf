package hu.elreno.app.ui.contacts

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.elreno.app.R
import hu.elreno.app.contacts.ContactList
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.ImportFlow
import hu.elreno.app.contacts.Route
import hu.elreno.app.ui.SimplePicker
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandMuted
import java.io.IOException

/** Largest file accepted for import (10 MB), checked before the upload starts. */
private const val MAX_IMPORT_BYTES = 10L * 1024 * 1024

private fun readToExisting(state: MutableState<Boolean>): Boolean = state.value

private fun writeToExisting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSelectedListId(state: MutableState<Long?>): Long? = state.value

private fun readNewListName(state: MutableState<String>): String = state.value

private fun readUploadOption(state: MutableState<Boolean>): Boolean = state.value

private fun writeUploadOption(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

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
    uploadOption: MutableState<Boolean>,
    model: ContactsModel,
    uri: Uri?,
) {
  if (uri == null) return
  val resolver = context.contentResolver
  var size = -1L
  // Used when no display name is reported; it has no extension, so such a file is rejected as an
  // unsupported type.
  var name = "import"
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
                  // When the provider reports no size, it stays -1, so the size check below passes
                  // and -1 is handed to the upload.
                  if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
              }
  // Clears any message from an earlier pick before the new file is checked.
  writeString(error, null)
  if (size > MAX_IMPORT_BYTES) {
    writeString(error, context.getString(R.string.import_too_large))
    return
  }
  // Case-insensitive match on the last extension: "Book.XLSX" gives "xlsx", and a name without a
  // dot gives "", which is rejected.
  val ext = name.substringAfterLast('.', "").lowercase()
  if (ext !in setOf("xlsx", "xls", "csv")) {
    writeString(error, context.getString(R.string.import_bad_type))
    return
  }
  val mime = resolver.getType(uri) ?: "application/octet-stream"
  // Target list id only for an existing list; a name (defaulting to the file name) only for a new one.
  val toId = if (readToExisting(toExisting)) readSelectedListId(selectedListId) else null
  val listName =
      if (!readToExisting(toExisting)) {
        // A blank name falls back to the file name without its extension, e.g. "contacts.csv"
        // gives "contacts".
        readNewListName(newListName).trim().ifEmpty { name.substringBeforeLast('.') }
      } else null
  flow.upload(
      name,
      mime,
      size,
      { resolver.openInputStream(uri) ?: throw IOException("cannot open") },
      toId,
      listName,
      readUploadOption(uploadOption),
  ) { model.push(Route.ImportMapping) }
}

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
      onSelect = { writeToExisting(toExisting, false) },
  )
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
        onSelect = { writeToExisting(toExisting, true) },
    )
    if (readToExisting(toExisting)) {
      Box(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)) {
        // Empty when no list is selected or the selected id is no longer in lists.
        val selectedName =
            lists.firstOrNull { it.id == readSelectedListId(selectedListId) }?.name ?: ""
        // Options show the contact count; the displayed value is the plain name.
        val options = lists.map { l -> "${l.name} (${l.contactCount.fmtCount()})" }
        SimplePicker(
            value = selectedName,
            options = options,
            onSelect = { idx -> writeLong(selectedListId, lists[idx].id) },
        )
      }
    }
  }
}
