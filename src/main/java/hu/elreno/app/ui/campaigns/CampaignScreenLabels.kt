/*
 * Holds fixed composable content, icons and text labels, that the campaign screens pass as slot
 * lambdas to buttons, fields, pickers and dialogs. Each lambda is created once as an object
 * property, so every use site gets the same instance instead of a new lambda on each
 * recomposition. Labels are read through stringResource when they are composed, so they follow the
 * current configuration's language. Lambdas with a RowScope receiver fit button content slots, and
 * the plain ones fit icon, label and placeholder slots. No state is shared, and the order of use
 * does not matter.
 */
package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import hu.elreno.app.R
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.statusError

// Shared composable lambdas used by the campaign screens.
internal object CampaignScreenLabels {

    /**
     * The content description comes from campaign_new, so accessibility services announce this
     * icon as the new-campaign action.
     */
    val addIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.campaign_new))
    }

    /**
     * The RowScope receiver lets this drop into a button's content slot, and the statusError
     * colour marks the action as destructive.
     */
    val deleteLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = statusError)
    }

    val messageHintLambda: @Composable () -> Unit = { Text(stringResource(R.string.campaign_message_hint)) }
    val campaignNameLambda: @Composable () -> Unit = { Text(stringResource(R.string.campaign_name)) }

    /**
     * Both arrows pass a null content description, so they are treated as decorative and the
     * surrounding control must carry the label.
     */
    val backArrowLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
    }
    val forwardArrowLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }

    /**
     * uppercase() with no argument uses Kotlin's locale-invariant rules, unlike the
     * unknown-recipient labels, which pass HU.
     */
    val testButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.campaign_test).uppercase(),
            color = brandPrimary,
            fontWeight = FontWeight.Bold
        )
    }

    val pickDateLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.campaign_pick_date)) }
    val pickTimeLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.campaign_pick_time)) }

    val testLabelLambda: @Composable () -> Unit = { Text(stringResource(R.string.campaign_test)) }
    val testNumberLambda: @Composable () -> Unit = { Text(stringResource(R.string.campaign_test_number)) }
    val testSendLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.campaign_test_send)) }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val okButtonLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }

    /**
     * These show the same text as cancelButtonLambda and okButtonLambda but are separate
     * instances, one for each use site.
     */
    val dialogCancelLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val dialogOkLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }
    val timePickerCancelLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

    /**
     * This uses the same bold upper-case style as the test button, but in statusError colour to
     * mark cancelling the campaign.
     */
    val cancelCampaignLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.campaign_cancel).uppercase(),
            color = statusError,
            fontWeight = FontWeight.Bold
        )
    }
}
