package hu.elreno.app

import hu.elreno.app.contacts.ContactsModel

/** Calls onAuthLost when the contacts model reports that authentication was lost. */
internal fun checkAuthLost(m: ContactsModel, onAuthLost: () -> Unit) {
    // Fires on every call while authLost stays set, so repeats are possible.
    if (m.authLost) onAuthLost()
}
