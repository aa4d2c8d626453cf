/*
 * Gathers composable lambdas used as slot content on the lists screen: button labels, a lazy-list
 * note item and an icon. Each is a @JvmField on an object, so every lambda is built once and the
 * same instance is reused wherever it is passed. The receiver type shows where each one fits:
 * RowScope for button content, LazyItemScope for list items, and none for the icon.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.brandSecondary

/**
 * None of these lambdas use their RowScope or LazyItemScope receiver, hence the suppression.
 */
@Suppress("UnusedReceiverParameter")
internal object ListsScreenLabels {

    /**
     * Its content is identical to importLabel below, with the same string resource.
     */
    @JvmField
    val emptyImportLabel: @Composable (RowScope.() -> Unit) =
        { Text(stringResource(R.string.import_from_file)) }

    /**
     * Modifier order matters: the first 16dp top padding stays outside the tinted rounded
     * background, while the last 14dp padding spaces content inside it.
     */
    @JvmField
    val sharedNoteItem: @Composable (LazyItemScope.() -> Unit) = {
        Row(
            modifier = Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .background(
                    brandSecondary.copy(alpha = 0.08f),
                    RoundedCornerShape(14.dp),
                )
                .padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Decorative, so it has no content description; the text beside it carries the
            // meaning.
            Icon(
                Icons.Filled.Refresh,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = brandPrimary,
            )
            Text(
                text = stringResource(R.string.lists_shared_note),
                color = brandDark,
                fontSize = 14.sp,
            )
        }
    }

    @JvmField
    val importLabel: @Composable (RowScope.() -> Unit) =
        { Text(stringResource(R.string.import_from_file)) }

    /**
     * Has no text next to it, so the list_new string serves as its content description.
     */
    @JvmField
    val newListIcon: @Composable (() -> Unit) =
        { Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.list_new)) }
}
