/*
 * Collects the settings screen's static text slots as shared composable lambdas: two plain labels
 * and a cancel and OK pair.
 */
package hu.elreno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.elreno.app.R

/** Cached composable lambdas for SettingsScreen.kt. */
object SettingsScreenLabels {
    /**
     * Receiver-free label slot for the per-hour setting.
     */
    internal var perHourLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_per_hour)
        )
    }

    /**
     * Receiver-free label slot for the jitter setting.
     */
    internal var jitterLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_jitter)
        )
    }

    /**
     * Row-scoped, pairing with the OK field below in RowScope slots such as buttons.
     */
    internal var cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    internal var okLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.ok)
        )
    }
}
