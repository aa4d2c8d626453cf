/*
 * Adds a field through the model's api, then force-reloads the list's fields; if adding throws, no
 * reload happens.
 */
package hu.elreno.app.ui.contacts

import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.FieldType

internal suspend fun addFieldAndReload(
    model: ContactsModel,
    listId: Long,
    label: String,
    type: FieldType,
) {
    model.api.addField(listId, label, type)
    model.loadFields(listId, force = true)
}
