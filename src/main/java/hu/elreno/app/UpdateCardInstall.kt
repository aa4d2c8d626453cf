package hu.elreno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import hu.elreno.app.gateway.AppUpdate
import hu.elreno.app.store.Prefs

/**
 * Runs in a finally block, so the card never stays busy after a failed download or install.
 */
private suspend fun updateCardInstall(
    ctx: Context,
    prefs: Prefs,
    newer: AppUpdate.Info,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    try {
        // If either step throws, the note shows the error text, or "?" when it has none.
        val apk = AppUpdate.download(ctx, prefs, newer)
        AppUpdate.install(ctx, apk)
        note.value = null
    } catch (e: Exception) {
        note.value = ctx.getString(R.string.update_failed, e.message ?: "?")
    } finally {
        busy.value = false
    }
}
