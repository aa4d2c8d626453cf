/*
 * Stored as composable lambda values rather than functions, so each can be passed straight to a
 * slot parameter. Each type matches its slot: RowScope lambdas fill row content such as a
 * button's, and the others take no receiver. Strings are resolved when a lambda is composed, not
 * when the object is initialized.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import hu.elreno.app.R
import hu.elreno.app.ui.theme.brandMuted

// Slot content passed to the fields screen's buttons, fields and dialog.
object FieldsScreenLabels {
    /**
     * With no text beside this icon, the string resource serves as its content description.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, stringResource(R.string.delete), tint = brandMuted)
    }

    /**
     * The icon's description is null because the Text beside it already gives the same label.
     */
    internal val addFieldButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null)
        Text(stringResource(R.string.field_add))
    }

    internal val createLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create))
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val addFieldLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.field_add))
    }

    internal val fieldLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.field_label))
    }
}
