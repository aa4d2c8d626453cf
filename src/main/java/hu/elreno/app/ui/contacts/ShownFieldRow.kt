/*
 * Draws one field of a lazy list as a checkbox and label that toggle the field's key in a shared
 * selection set. Both handlers assign a new set to selection.value instead of mutating it, so
 * Compose sees the change.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import hu.elreno.app.contacts.Field

class ShownFieldRow(
    private val items: List<Field>,
    private val selection: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping anywhere on the row flips membership: a selected key is removed and
                    // an unselected one is added.
                    selection.value =
                        if (f.key in selection.value) selection.value - f.key else selection.value + f.key
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox sets membership from its new checked value instead. Set plus and minus
            // ignore duplicates and absent keys.
            Checkbox(
                checked = f.key in selection.value,
                onCheckedChange = {
                    selection.value =
                        if (it) selection.value + f.key else selection.value - f.key
                },
            )
            Text(f.label)
        }
    }
}
