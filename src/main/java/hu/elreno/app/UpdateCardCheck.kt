package hu.elreno.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import hu.elreno.app.gateway.AppUpdate
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Prefs

private suspend fun updateCardCheck(
    prefs: Prefs,
    token: String,
    ctx: Context,
    refreshTick: MutableIntState,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    // The finally block clears busy before the note is set.
    val result = try {
        val api = ApiClient(prefs.baseUrl)
        AppUpdate.check(api, token, prefs, true)
        // Bumped only after a successful check.
        refreshTick.intValue += 1
        // Null clears the note when a newer version exists; otherwise it says there is none.
        if (AppUpdate.newer(prefs) == null) ctx.getString(R.string.update_none) else null
    } catch (e: Exception) {
        ctx.getString(R.string.err_network)
    } finally {
        busy.value = false
    }
    note.value = result
}
