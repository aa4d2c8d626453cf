package hu.elreno.app.ui.contacts

import hu.elreno.app.contacts.Contact
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Route

/**
 * Delete the given contact and pop back to its list. Notifies the model that
 * the contact is gone from the owning list.
 */
suspend fun deleteContactAndPop(model: ContactsModel, orig: Contact, listId: Long) {
    // If the delete throws, the model is not told and the screen stays where it is.
    model.api.deleteContact(orig.id)
    model.contactChanged(listId, null, orig.id)
    model.popTo(Route.ListView(listId))
}
