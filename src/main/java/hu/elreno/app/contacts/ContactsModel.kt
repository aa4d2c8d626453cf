package hu.elreno.app.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import hu.elreno.app.net.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The contacts UI state as plain observable values: the navigation stack, the
 * cached lists, fields, segments and segment counts, the per-list feed states,
 * the contact cache and the user-facing messages. One instance per process.
 */
class ContactsModel private constructor(
    val api: ContactsApi,
) {
    companion object {
        @Volatile
        private var instance: ContactsModel? = null

        /**
         * The one instance per process, built lazily on first use; the api
         * factory is only invoked when the instance is created.
         */
        fun get(api: () -> ContactsApi): ContactsModel =
            instance ?: synchronized(this) { instance ?: ContactsModel(api()).also { instance = it } }

        /** Drops the instance, so the next [get] builds a fresh one. */
        fun reset() {
            instance?.scope?.cancel()
            instance = null
        }

        /**
         * The user message for an api error; `null` stands for a failure
         * that was not an [ApiException].
         */
        var errorText: (ApiException?) -> String = { it?.code ?: "network" }
    }

    /**
     * The model's own scope on the main thread.
     * SupervisorJob: one failed call must not take its siblings down with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Starts with Lists; pop and popTo never remove the last entry, so route's last() cannot fail.
     */
    val stack = mutableStateListOf<Route>(Route.Lists)
    val route: Route get() = stack.last()

    var lists by mutableStateOf<List<ContactList>?>(null)
    var listsLoading by mutableStateOf(false)
    val fields = mutableStateMapOf<Long, List<Field>>()
    val segments = mutableStateMapOf<Long, List<Segment>>()
    /** Contact counts of filter-backed segments, by segment id. */
    val segmentCounts = mutableStateMapOf<Long, Int>()
    /**
     * A plain map, not snapshot state: adding or removing entries does not trigger recomposition.
     */
    val listStates = mutableMapOf<Long, ListState>()
    /** Contacts seen in loaded pages or changed here, by id. */
    val contactCache = mutableStateMapOf<Long, Contact>()

    /** The latest message for the user, one slot. */
    var message by mutableStateOf<String?>(null)

    /** Set when any call answers 401. */
    var authLost by mutableStateOf(false)

    /** State of the import flow. */
    val imp = ImportFlow(this)

    // ---- the stack -----------------------------------------------------------
    fun push(r: Route) {
        stack.add(r)
    }

    /**
     * Returns false when only the root is left.
     */
    fun pop(): Boolean =
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            true
        } else {
            false
        }

    fun popTo(r: Route) {
        // If r is not on the stack, everything down to the root is popped.
        while (stack.size > 1 && stack.last() != r) stack.removeAt(stack.lastIndex)
    }

    // ---- state ---------------------------------------------------------------
    fun list(id: Long) = lists?.find { it.id == id }

    /**
     * Creates the list's state on first access.
     */
    fun state(listId: Long): ListState = listStates.getOrPut(listId) { ListState(listId) }

    // ---- launch: every entry point routes its errors the same way ------------
    fun run(
        onError: ((ApiException) -> Boolean)? = null,
        block: suspend () -> Unit,
    ): Job =
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled job, such as a reload replaced by a newer one, is not
                // reported to the user as a network failure by the generic catch below.
                throw e
            } catch (e: ApiException) {
                // A 401 only raises authLost; onError is not consulted and no message is set.
                if (e.http == 401) {
                    authLost = true
                } else if (onError == null || !onError(e)) {
                    message = errorText(e)
                }
            } catch (e: Exception) {
                message = errorText(null)
            }
        }

    // ---- queries ---------------------------------------------------------------
    /** Loads all lists, then the segments of each list. */
    fun loadLists() {
        listsLoading = true
        run {
            try {
                // On failure the previous lists value is kept.
                lists = api.lists()
                // segment counts are probed again for every list
                segmentCounts.clear()
                // Each loadSegments is its own job: the spinner stops before segments arrive, and
                // one failing list does not stop the others.
                lists!!.forEach { loadSegments(it.id) }
            } finally {
                // always stop the spinner; errors go to run's default handler
                listsLoading = false
            }
        }
    }

    /**
     * Loads the segments of a list and probes the contact count of every
     * filter-backed segment not counted yet, with `limit = 1`.
     */
    fun loadSegments(listId: Long): Job =
        run {
            // Segments are stored before counting, so they are visible while the counts load.
            val segs = api.segments(listId).also { segments[listId] = it }
            for (s in segs) {
                // Counts already known are skipped; loadLists clears them and saveSegment drops
                // the saved id so they are probed again.
                if (s.filter != null && s.id !in segmentCounts) {
                    // With limit 1, only the total of the response is used.
                    segmentCounts[s.id] = api.contacts(listId, null, s.id, null, 1).total
                }
            }
        }

    fun loadFields(
        listId: Long,
        force: Boolean = false,
    ) {
        if (!force && listId in fields) return
        // fire-and-forget: errors route via `run`'s default.
        run { fields[listId] = api.fields(listId) }
    }

    /**
     * Creates a list and inserts it into the sorted lists; [then] gets the
     * created list.
     */
    fun createList(
        name: String,
        then: (ContactList) -> Unit,
    ): Job =
        run {
            val created = api.createList(name)
            // A null lists is treated as empty; sorted by name, case-insensitively.
            lists = (lists.orEmpty() + created).sortedBy { it.name.lowercase() }
            // a fresh list has no segments
            segments[created.id] = emptyList()
            then(created)
        }

    fun renameList(
        id: Long,
        name: String,
    ): Job =
        run {
            api.renameList(id, name).let { new -> lists = lists?.map { if (it.id == id) new else it } }
        }

    fun deleteList(
        id: Long,
        then: () -> Unit,
    ): Job =
        run {
            api.deleteList(id)
            lists = lists?.filterNot { it.id == id }
            segments.remove(id)
            fields.remove(id)
            // A recreated list with the same id starts from a fresh feed state.
            listStates.remove(id)
            then()
        }

    // ---- the contact feed --------------------------------------------------------
    /** Reload from zero, after an optional debounce; cancels the list's
        previous load. */
    fun reload(
        st: ListState,
        debounceMs: Long = 0,
    ) {
        // Cancelling first keeps a slower, older response from overwriting the results of a newer
        // reload.
        st.job?.cancel()
        st.job =
            run {
                // The debounce runs inside the job, so a reload issued during the delay cancels
                // this one before any request is made.
                if (debounceMs > 0) delay(debounceMs)
                st.loading = true
                st.loadError = null
                try {
                    val page = fetch(st, null)
                    st.contacts.clear()
                    st.contacts.addAll(page.data)
                    st.total = page.total
                    st.suppressedTotal = page.suppressedTotal
                    st.nextCursor = page.nextCursor
                    // Bumped only by a successful reload; loadMore and an invalid filter leave it
                    // unchanged.
                    st.generation++
                    page.data.forEach { contactCache[it.id] = it }
                } catch (e: ApiException) {
                    // Any other error goes to run's handler; the finally block still clears
                    // loading.
                    if (e.code != "invalid_filter") throw e
                    // an invalid filter is shown on the list, not as a message
                    st.loadError = e.message
                    st.contacts.clear()
                    st.total = null
                } finally {
                    st.loading = false
                }
            }
    }

    /** Loads the next page, if there is one and no load is running. */
    fun loadMore(st: ListState) {
        val cursor = st.nextCursor ?: return
        // loading is shared with reload, so no page is appended while a reload is running; an
        // active job is a reload still in its debounce, which must stay the list's job.
        if (st.loading || st.job?.isActive == true) return
        // Set before launching, so a second call made before the job starts returns early.
        st.loading = true
        // Stored as the list's job, so a later reload also cancels a pending page.
        st.job =
            run {
                try {
                    val page = fetch(st, cursor)
                    // Appends only ids not already in the feed; an id repeated across pages is
                    // shown once.
                    st.contacts.addAll(page.data.filter { p -> st.contacts.none { it.id == p.id } })
                    st.nextCursor = page.nextCursor
                    page.data.forEach { contactCache[it.id] = it }
                } finally {
                    st.loading = false
                }
            }
    }

    /** Fetches one page: a filter query when a filter is active, else the plain list. */
    private suspend fun fetch(
        st: ListState,
        cursor: Long?,
    ): ContactPage =
        when {
            st.filterActive -> api.queryContacts(st.listId, st.filter, st.q.ifBlank { null }, cursor)
            else -> api.contacts(st.listId, st.q.ifBlank { null }, null, cursor)
        }

    // ---- refresh-after-write ----------------------------------------------------
    /** Updates the cache after a contact write, reloads the list's feed and
        refreshes the lists. */
    fun contactChanged(
        listId: Long,
        c: Contact?,
        removedId: Long? = null,
    ) {
        c?.let { contactCache[it.id] = it }
        removedId?.let { contactCache.remove(it) }
        // Reloads only a feed that has been opened; no state is created here.
        listStates[listId]?.let { reload(it) }
        run { lists = api.lists() }
    }

    // ---- opening views -----------------------------------------------------------
    /** Opens a list filtered by a segment. */
    fun openSegment(seg: Segment) {
        val st = state(seg.listId)
        st.segment = seg
        st.filter = seg.filter
        st.q = ""
        reload(st)
        push(Route.ListView(seg.listId))
    }

    /** Opens a plain list; an open segment and its filter are dropped. */
    fun openList(listId: Long) {
        val st = state(listId)
        // Without an open segment, the current filter and query are kept.
        if (st.segment != null) {
            st.segment = null
            st.filter = null
            st.q = ""
        }
        reload(st)
        push(Route.ListView(listId))
    }

    /** Same name as the loaded segment updates it in place; any other name
        creates a new segment. */
    fun saveSegment(
        st: ListState,
        name: String,
        then: () -> Unit,
    ) {
        // Without an active filter nothing is saved and then is not called.
        val f = st.filter ?: return
        run {
            val saved =
                when (val seg = st.segment) {
                    null -> api.createSegment(st.listId, name, f)
                    else -> if (name == seg.name) api.updateSegment(seg, name, f) else api.createSegment(st.listId, name, f)
                }
            st.segment = saved
            // keep the current filter if the saved segment comes back without one
            st.filter = saved.filter ?: f
            // Forces loadSegments to probe this segment's count again under its new filter.
            segmentCounts.remove(saved.id)
            // Runs as its own job; then is called without waiting for it.
            loadSegments(st.listId)
            then()
        }
    }

    fun deleteSegment(
        seg: Segment,
        then: () -> Unit,
    ): Job =
        run {
            api.deleteSegment(seg.id)
            segments[seg.listId] = segments[seg.listId].orEmpty().filterNot { it.id == seg.id }
            // Clears both the segment and its filter when the deleted segment is the one open.
            state(seg.listId).let { if (it.segment?.id == seg.id) { it.segment = null; it.filter = null } }
            then()
        }

    fun snapshot(
        st: ListState,
        name: String,
        then: (ContactList) -> Unit,
    ) {
        val f = st.filter ?: return
        run {
            val snap = api.snapshot(st.listId, name, f)
            lists = api.lists()
            // a fresh list has no segments
            segments[snap.id] = emptyList()
            then(snap)
        }
    }
}
