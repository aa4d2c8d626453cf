package hu.elreno.app.ui.contacts

import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.contacts.Filter
import hu.elreno.app.contacts.ListState
import hu.elreno.app.contacts.Segment

/** Update a segment's name and filter, store the result in [state], then reload the list's segments. */
suspend fun updateSegmentAndReload(model: ContactsModel, segment: Segment, name: String, state: ListState, listId: Long) {
    // A segment without a filter is saved with an empty, non-matching-all filter. The returned
    // segment replaces state's.
    state.segment = model.api.updateSegment(segment, name, segment.filter ?: Filter(false, emptyList()))
    // Reloads after the update so the list picks up the new name.
    model.loadSegments(listId)
}
