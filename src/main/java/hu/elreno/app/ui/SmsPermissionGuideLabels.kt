package hu.elreno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.elreno.app.R

/** Cached composable lambdas for SmsPermissionGuide.kt. */
object SmsPermissionGuideLabels {

    // Button label: Text(smsperm_open).
    internal var openSettingsLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.smsperm_open)
        )
    }
}
