/*
 * Keeps shared composable content slots in one object; each is a var, so reassigning one changes
 * it for every caller.
 */
package hu.elreno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.elreno.app.R

/** Cached composable lambdas for Common.kt. */
object CommonLabels {
    // Intentionally empty content slot.
    internal var noActions: @Composable () -> Unit = {}

    /**
     * Row-scoped, so it fits RowScope slots such as button labels.
     */
    internal var confirmCancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.cancel)) }

    /**
     * Shows the same cancel label as the field above.
     */
    internal var promptCancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }
}
