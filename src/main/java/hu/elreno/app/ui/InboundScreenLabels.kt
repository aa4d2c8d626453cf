/*
 * Supplies the inbound screen's fixed pieces as shared composable lambdas. The LazyItemScope slots
 * are single lazy-list items for the empty and loading states, and the RowScope ones fill
 * row-content slots.
 */
package hu.elreno.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.elreno.app.R
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.statusError

/** Cached composable lambdas for InboundScreen.kt. */
object InboundScreenLabels {
    /**
     * Takes no receiver, so it fits plain label slots rather than row content.
     */
    internal var stopOnlyLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.inbound_stop_only)
        )
    }

    /**
     * Counterpart label to the field above, also receiver-free.
     */
    internal var allLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.inbound_all)
        )
    }

    /**
     * Empty-state list item; the vertical padding keeps the muted message clear of neighbouring
     * items.
     */
    internal var emptyItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.inbound_empty),
            modifier = Modifier.padding(vertical = 24.dp),
            color = brandMuted
        )
    }

    /**
     * Loading list item: a full-width box centres a fixed 24dp spinner, with 16dp padding on every
     * side.
     */
    internal var loadingItem: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
            content = {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp)
                )
            }
        )
    }

    /**
     * Row-scoped, so it fits a RowScope content slot such as a button.
     */
    internal var moreLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.import_more_errors)
        )
    }

    /**
     * Tinted with statusError so this action stands apart from neutral labels.
     */
    internal var suppressLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.suppress),
            color = statusError
        )
    }
}
