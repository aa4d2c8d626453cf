/*
 * Lists every in-app navigation destination as a sealed set, so a when over Route can cover each
 * case; the import steps after ImportStart carry no parameters.
 */
package hu.elreno.app.contacts

/**
 * Útvonalak a belső navigációhoz.
 */
sealed interface Route {
    data object Lists : Route
    data class ListView(val listId: Long) : Route
    data class ImportStart(val listId: Long?) : Route
    data object ImportMapping : Route
    data object ImportSummary : Route
    data object ImportErrors : Route
    data class Fields(val listId: Long) : Route
    data class FilterEdit(val listId: Long) : Route
    /** contactId null = új kontakt; nem null = szerkesztés. */
    data class ContactEdit(val listId: Long, val contactId: Long?) : Route
    /**
     * Identified by contact id alone, with no list id.
     */
    data class ContactView(val contactId: Long) : Route
}
