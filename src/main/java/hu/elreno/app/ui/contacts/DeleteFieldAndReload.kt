/*
 * Deletes the field by its id, then force-reloads the fields of the separately passed list.
 */
package hu.elreno.app.ui.contacts

import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Field

internal suspend fun deleteFieldAndReload(model: ContactsModel, field: Field, listId: Long) {
    model.api.deleteField(field.id)
    model.loadFields(listId, force = true)
}
