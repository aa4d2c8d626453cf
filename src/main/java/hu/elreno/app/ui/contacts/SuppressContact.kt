package hu.elreno.app.ui.contacts

import android.content.Context

import hu.elreno.app.R
import hu.elreno.app.contacts.Contact
import hu.elreno.app.contacts.ContactsModel

/**
 * Add a single phone number to the suppression list, signalling
 * added-vs-already-listed via snackbar, then mark the cached contact as
 * suppressed and reload its list if one is loaded.
 */
suspend fun suppressContact(model: ContactsModel, contact: Contact, context: Context) {
    val res = model.api.addSuppressions(listOf(contact.phone))
    // optInt yields 0 when the key is absent, which shows the already-listed message.
    val added = res.optInt("added")
    model.message = context.getString(
        if (added > 0) R.string.suppress_done else R.string.suppress_already,
    )
    // The cache is marked suppressed whether or not the number was newly added.
    model.contactCache[contact.id] = contact.copy(suppressed = true)
    // Only a list with loaded state is reloaded; otherwise nothing more is refreshed.
    val st = model.listStates[contact.listId]
    if (st != null) model.reload(st)
}
