/*
 * Each function emits one Text resolved from a string resource at composition, so it follows the
 * current locale and configuration. Four take a RowScope receiver and can only be called inside
 * row-scoped content, such as a button's content slot. The other four work from any composable
 * context.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import hu.elreno.app.R
import hu.elreno.app.ui.theme.statusError

// Text content used by the contact screens' buttons, fields and dialogs.
object ContactScreenLabels {
    @Composable
    internal fun RowScope.suppressLabel() {
        // The resolved string is uppercased at runtime, so the resource itself keeps normal case.
        // The error-status color and bold weight set this label apart from the other labels here.
        Text(stringResource(R.string.suppress).uppercase(), color = statusError, fontWeight = FontWeight.Bold)
    }

    @Composable
    internal fun phoneSendLabel() {
        Text(stringResource(R.string.phone_send))
    }

    @Composable
    internal fun fieldNameLabel() {
        Text(stringResource(R.string.field_name))
    }

    @Composable
    internal fun RowScope.saveLabel() {
        Text(stringResource(R.string.save))
    }

    @Composable
    internal fun conflictTitle() {
        Text(stringResource(R.string.conflict_title))
    }

    @Composable
    internal fun RowScope.keepMineLabel() {
        Text(stringResource(R.string.conflict_keep_mine))
    }

    @Composable
    internal fun RowScope.takeTheirsLabel() {
        Text(stringResource(R.string.conflict_take_theirs))
    }

    @Composable
    internal fun hintDateLabel() {
        Text(stringResource(R.string.hint_date))
    }
}
