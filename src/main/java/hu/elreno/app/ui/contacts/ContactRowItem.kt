/*
 * Renders one row of a lazy contact list by index. Every row except the first gets a faint divider
 * above it, and tapping a row opens that contact's view.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import hu.elreno.app.contacts.Contact
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Field
import hu.elreno.app.contacts.Route
import hu.elreno.app.ui.theme.brandMuted

class ContactRowItem(
    private val items: List<Contact>,
    private val shown: List<String>,
    private val model: ContactsModel,
    private val byKey: Map<String, Field>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val contact = items[i]
        if (i > 0) HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
        // Keys in shown that have no entry in byKey are dropped, and the rest keep the order of
        // shown.
        ContactRow(contact, shown.mapNotNull(byKey::get)) { model.push(Route.ContactView(contact.id)) }
    }
}
