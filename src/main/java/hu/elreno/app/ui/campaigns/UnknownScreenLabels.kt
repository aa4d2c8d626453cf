/*
 * Holds fixed composable content for the unknown-recipient screens: a note placed as a lazy-list
 * item and the labels of their action buttons. Each lambda is an object property, so one instance
 * is reused across compositions. The action labels are bold, coloured brandPrimary and upper-cased
 * with HU rather than by the invariant rule.
 */
package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import hu.elreno.app.R
import hu.elreno.app.ui.InfoBox
import hu.elreno.app.ui.theme.brandPrimary

// Shared composable lambdas used by the unknown-recipient screens.
// Button labels are upper-cased with the screens' Hungarian locale (HU).
internal object UnknownScreenLabels {

    /**
     * The LazyItemScope receiver means this is passed as an item's content in a lazy list. The
     * 8.dp vertical padding separates the note from the rows around it.
     */
    val unknownNoteLambda: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.padding(vertical = 8.dp)) {
            InfoBox(stringResource(R.string.unknown_list_note))
        }
    }

    /**
     * This label is neither upper-cased nor coloured, unlike the other actions here.
     */
    val moreLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.unknown_more)) }
    val openNewLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.unknown_open_new).uppercase(HU), color = brandPrimary, fontWeight = FontWeight.Bold)
    }
    val openOriginalLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.unknown_open_original).uppercase(HU), color = brandPrimary, fontWeight = FontWeight.Bold)
    }
    /**
     * maxLines = 1 keeps this label and the dismiss label on a single line, so long text is cut
     * off instead of wrapping and making the button taller.
     */
    val confirmSentLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.unknown_confirm_sent).uppercase(HU),
            color = brandPrimary, fontWeight = FontWeight.Bold, maxLines = 1
        )
    }
    val dismissLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.unknown_dismiss).uppercase(HU),
            color = brandPrimary, fontWeight = FontWeight.Bold, maxLines = 1
        )
    }
}
