/*
 * Renames the field by its id, then force-reloads the fields of the separately passed list.
 */
package hu.elreno.app.ui.contacts

import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Field

internal suspend fun renameFieldAndReload(model: ContactsModel, field: Field, label: String, listId: Long) {
    model.api.renameField(field.id, label)
    model.loadFields(listId, force = true)
}
