package hu.elreno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.elreno.app.R

/** Cached composable lambdas — extracted from SmsPermissionGuide.kt. */
object ComposableSingletonsSmsPermissionGuideKt {

    // Button label: Text(smsperm_open).
    internal var lambda678948172: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.smsperm_open)
        )
    }
}
