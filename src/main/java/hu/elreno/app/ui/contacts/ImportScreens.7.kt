package hu.elreno.app.ui.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.elreno.app.R
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.ImportError
import hu.elreno.app.contacts.ImportJob
import hu.elreno.app.contacts.importErrors
import hu.elreno.app.net.ApiException
import hu.elreno.app.ui.theme.brandMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Set before launching so the loading state is visible at once, not only when the coroutine
    // starts.
    loading.value = true
    // Clears any earlier error so a retry does not keep showing it.
    setFailed(null)
    scope.launch {
        try {
            val (fetched, next) = importErrors(model.api, job.id, cursor)
            // Rows are appended rather than replaced, so each page extends the list loaded by
            // earlier cursors.
            items.addAll(fetched)
            setNext(next)
            setLoadedOnce(true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic Exception handler can catch it, so a
            // cancelled load ends quietly instead of showing an error.
            throw e
        } catch (e: ApiException) {
            // An expired session is reported to the model instead of shown as an error.
            if (e.http == 401) {
                model.authLost = true
            } else {
                setFailed(ContactsModel.errorText(e))
            }
        } catch (_: Exception) {
            setFailed(ContactsModel.errorText(null))
        } finally {
            // Runs on success, failure and cancellation alike, so the loading flag never stays
            // stuck on.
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
