/*
 * Supplies fixed composable lambdas for the filter screen's labels and icons, each reading its
 * text from string resources when it is composed. As properties of an object, every caller gets
 * the same lambda instance.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import hu.elreno.app.R
import hu.elreno.app.ui.theme.brandMuted

internal object FilterScreenLabels {
    /**
     * The RowScope receiver lets this lambda fill slots typed as row content, as 49 and 53 do; the
     * other lambdas here take no receiver.
     */
    internal val snapshotMenuLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.snapshot_menu))
    }

    /**
     * The description comes from the remove string, and brandMuted replaces the default content
     * tint.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            stringResource(R.string.remove),
            tint = brandMuted,
        )
    }

    internal val segmentNamePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.segment_name))
    }

    /**
     * With a null description, accessibility services announce nothing for this icon, and it draws
     * at 18 dp instead of Icon's 24 dp default.
     */
    internal val addConditionIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    internal val addConditionLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.add_condition))
    }

    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.filter_apply))
    }

    /**
     * The text is uppercased after loading with Kotlin's locale-invariant rules, so translations
     * need not be stored in capitals.
     */
    internal val saveSegmentLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save_segment_button).uppercase(),
            fontWeight = FontWeight.Bold,
        )
    }
}
