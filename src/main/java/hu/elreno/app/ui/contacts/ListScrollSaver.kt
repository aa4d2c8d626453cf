package hu.elreno.app.ui.contacts

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

import hu.elreno.app.contacts.ListState

/** Persist the scroll position into [st] when the list screen leaves composition. */
class ListScrollSaver(private val st: ListState, private val listState: LazyListState) : DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition. The index and pixel offset are saved together
     * so the exact position can be restored.
     */
    override fun dispose() {
        st.scrollIndex = listState.firstVisibleItemIndex
        st.scrollOffset = listState.firstVisibleItemScrollOffset
    }
}
