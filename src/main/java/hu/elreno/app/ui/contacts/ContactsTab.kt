/*
 * Shows the screen for the model's current route, with a snackbar drawn over it and in-tab back
 * handling. Everything is driven by model state: a true authLost calls the callback, and a
 * non-null message is shown once and then cleared. Back presses pop the model's stack only while
 * it holds more than one entry.
 */
package hu.elreno.app.ui.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Route

/**
 * Contacts tab root — a route switch over the model's back stack, plus the
 * in-tab back handler and a snackbar host.
 */
@Composable
fun ContactsTab(m: ContactsModel, onAuthLost: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    // Keyed on authLost, so this runs on first composition and whenever the flag changes, but
    // calls the callback only while it is true.
    LaunchedEffect(m.authLost) { if (m.authLost) onAuthLost() }
    LaunchedEffect(m.message) {
        val msg = m.message
        if (msg != null) {
            snackbar.showSnackbar(msg)
            // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
            // only after that; the reset to null lets an identical later message restart this
            // effect.
            m.message = null
        }
    }

    // Back inside the tab pops; leaving the mapping screen aborts the import first. Disabled at root.
    BackHandler(enabled = m.stack.size > 1) {
        if (m.route == Route.ImportMapping) m.imp.cancel()
        m.pop()
    }

    Box(Modifier.fillMaxSize()) {
        when (val r = m.route) {
            Route.Lists        -> ListsScreen(m)
            is Route.ListView  -> ListViewScreen(m, r.listId)
            is Route.ContactView -> ContactScreen(m, r.contactId)
            is Route.ContactEdit -> ContactEditScreen(m, r.listId, r.contactId)
            is Route.FilterEdit  -> FilterScreen(m, r.listId)
            is Route.Fields      -> FieldsScreen(m, r.listId)
            is Route.ImportStart -> ImportStartScreen(m, r.listId)
            Route.ImportMapping  -> ImportMappingScreen(m)
            Route.ImportSummary  -> ImportSummaryScreen(m)
            Route.ImportErrors   -> ImportErrorsScreen(m)
        }
        // Declared after the route content, so the Box draws it on top, at the bottom centre.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}
