package hu.elreno.app.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.elreno.app.R
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.ImportError
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.theme.statusError
import kotlinx.coroutines.launch

/** Page size requested per page of import errors. */
private const val REPORT_PAGE = 50

@Composable
fun ImportErrorsScreen(m: ContactsModel) {
    val j = m.imp.job
    if (j == null) {
        // No job selected: leave the screen.
        LaunchedEffect(Unit) { m.pop() }
        return
    }
    val rows = remember { mutableStateListOf<ImportError>() }
    var next by remember { mutableStateOf<Long?>(null) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf<String?>(null) }
    var loadedOnce by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Loads one page; a null cursor starts over from the first page.
    fun load(cursor: Long?) {
        // Set before launching so the spinner replaces "load more", which keeps a second request
        // from starting on the same cursor.
        loading = true
        failed = null
        scope.launch {
            m.listImportErrorPage(j.id, cursor, REPORT_PAGE)
                .onSuccess { p ->
                    if (cursor == null) rows.clear()
                    rows.addAll(p.items)
                    // A null cursor means no further pages and hides "load more".
                    next = p.nextCursor
                    loadedOnce = true
                }
                .onFailure { e ->
                    if (cursor == null) failed = e.message ?: "error"
                }
            // Cleared after both success and failure.
            loading = false
        }
    }

    // Keyed on the job id, so choosing another job reloads from the first page.
    LaunchedEffect(j.id) { load(null) }

    Column(Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.import_errors_title), { m.pop() }, subtitle = j.fileName)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        ) {
            items(rows) { e ->
                Text(e.toString())
            }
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
            // Copied to a local so the delegated `failed` can be smart-cast to non-null.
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
            // `loadedOnce` keeps the empty message from showing before the first response.
            if (!loading && failed == null && loadedOnce && rows.isEmpty()) {
                item {
                    Text(stringResource(R.string.import_errors_empty))
                }
            }
            if (!loading && failed == null && next != null) {
                item {
                    TextButton(
                        onClick = { load(next) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.load_more))
                    }
                }
            }
        }
    }
}
