/*
 * Renders a card that walks the user through granting the SMS permissions by hand. It shows a
 * title, an explanation, five steps in a fixed order, and a vendor note, all read from string
 * resources and styled with the brand colours. A button opens the system's application-details
 * page for this app. The button's label comes from the shared lambda in SmsPermissionGuideLabels.
 */
package hu.elreno.app.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted

/**
 * Step by step guide for granting the SMS permissions by hand (a sideloaded app's "restricted
 * settings"); the button opens the app's details page in the system settings.
 */
@Composable
fun SmsPermissionGuide() {
    // The context is captured by the click lambda, which needs it both to start the activity and
    // to read this app's package name.
    val ctx = LocalContext.current
    WhiteBox {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.smsperm_title), color = brandDark, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.smsperm_why), color = brandMuted, fontSize = 14.sp)
            // Steps appear in the order of this list, so reordering the resource ids reorders them
            // on screen.
            for (step in listOf(R.string.smsperm_step1, R.string.smsperm_step2, R.string.smsperm_step3,
                    R.string.smsperm_step4, R.string.smsperm_step5)) {
                Text(stringResource(step), color = brandDark, fontSize = 14.sp)
            }
            Text(stringResource(R.string.smsperm_vendor_note), color = brandMuted, fontSize = 12.sp)
            // The "package" scheme with this app's own package name makes the settings intent open
            // this app's page.
            OutlinedButton(
                onClick = {
                    ctx.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                    )
                },
                content = SmsPermissionGuideLabels.openSettingsLabel,
            )
        }
    }
}
