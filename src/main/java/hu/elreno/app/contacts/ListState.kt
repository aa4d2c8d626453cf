package hu.elreno.app.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Job

/**
 * Egy lista nézetének állapota: szűrő, keresés, scroll, lapozás, betöltött oldalak.
 */
class ListState(val listId: Long) {
    var q by mutableStateOf("")
    var filter by mutableStateOf<Filter?>(null)
    /** A kiválasztott szegmens, ha van; a filterDirty ennek szűrőjéhez méri a jelenlegit. */
    var segment by mutableStateOf<Segment?>(null)
    /** Betöltött oldalak összefűzve. */
    val contacts: SnapshotStateList<Contact> = mutableStateListOf<Contact>()
    /** Szűrésre illeszkedő kontaktok száma. */
    var total by mutableStateOf<Int?>(null)
    /** Illeszkedő, de leiratkozott kontaktok száma. */
    var suppressedTotal by mutableStateOf<Int?>(null)
    /** Következő lap kurzora; null = vége. */
    var nextCursor by mutableStateOf<Long?>(null)
    var loading by mutableStateOf(false)
    /** A legutóbbi betöltés hibaüzenete. */
    var loadError by mutableStateOf<String?>(null)
    /** Szűrő-verzió. */
    var generation by mutableStateOf(0)
    /** A legutóbb feldolgozott generáció. */
    var seenGeneration = 0
    /** Görgetési hely (első látható elem indexe). */
    var scrollIndex = 0
    /**
     * Offset within the item at scrollIndex.
     */
    var scrollOffset = 0
    internal var job: Job? = null

    /**
     * A null filter or an empty rule list both mean no active filter.
     */
    val filterActive get() = filter?.rules?.isNotEmpty() == true
    /**
     * False without a segment; otherwise true when the current filter no longer equals the
     * segment's, including null against a saved filter.
     */
    val filterDirty get() = segment != null && filter != segment?.filter
}
