package hu.elreno.app.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import hu.elreno.app.R
import hu.elreno.app.gateway.GatewayService
import hu.elreno.app.gateway.applyDeviceSettings
import hu.elreno.app.net.ApiClient
import hu.elreno.app.net.ApiException
import hu.elreno.app.store.Prefs
import org.json.JSONObject

/**
 * PUT the device settings, load the returned `settings` into the form state,
 * store the returned settings version in Prefs, poke the gateway, and tell the
 * user whether the server sent any `warnings`. 422 maps the field errors onto
 * the inputs; other failures show a generic note.
 */
internal suspend fun saveSettings(
    prefs: Prefs,
    token: String,
    body: JSONObject?,
    ctx: Context,
    rate: MutableFloatState,
    perHour: MutableState<String>,
    jitter: MutableState<String>,
    quiet: MutableState<Boolean>,
    from: MutableState<String>,
    to: MutableState<String>,
    noteState: MutableState<String?>,
    noteOkState: MutableState<Boolean>,
    errorsState: MutableState<Map<String, String>>,
    busyState: MutableState<Boolean>,
) {
    // Writing these delegates updates the caller's form state directly.
    var note by noteState
    var noteOk by noteOkState
    var errors by errorsState
    var busy by busyState

    try {
        // A null body throws here, so it reaches the generic catch and shows the network note
        // rather than a server error.
        val resp = ApiClient(prefs.baseUrl).putDeviceSettings(token, body!!)
        loadSettings(
            prefs, rate, perHour, jitter, quiet, from, to,
            resp.optJSONObject("settings"),
        )
        // Keeps the stored version when the response has no settings_version.
        prefs.settingsVersion = resp.optInt("settings_version", prefs.settingsVersion)
        GatewayService.poke(ctx)
        val warns = resp.optJSONArray("warnings")?.length() ?: 0
        note = ctx.getString(if (warns > 0) R.string.settings_saved_warn else R.string.settings_saved)
        // Warnings still mean the save went through, but the note is not shown as ok.
        noteOk = (warns == 0)
    } catch (e: ApiException) {
        errors = e.fields
        note = if (e.http == 422)
            // Field errors {a: x, b: y} are listed as "a: x, b: y".
            ctx.getString(R.string.settings_invalid, e.fields.entries.joinToString(", ") { "${it.key}: ${it.value}" })
        else ctx.getString(R.string.err_server, e.code)
        noteOk = false
    } catch (e: Exception) {
        note = ctx.getString(R.string.err_network)
        noteOk = false
    } finally { busy = false }
}

/**
 * Applies the server's `settings` to Prefs, then reloads the form state from Prefs, so the fields
 * show what was actually stored.
 */
internal fun loadSettings(
    prefs: Prefs,
    rate: MutableFloatState,
    perHour: MutableState<String>,
    jitter: MutableState<String>,
    quiet: MutableState<Boolean>,
    from: MutableState<String>,
    to: MutableState<String>,
    settings: JSONObject?,
) {
    applyDeviceSettings(prefs, settings)
    rate.floatValue = prefs.ratePerMinute.toFloat()
    perHour.value = prefs.ratePerHour.toString()
    jitter.value = prefs.jitterSeconds.toString()
    quiet.value = prefs.quietEnabled
    from.value = prefs.quietFrom
    to.value = prefs.quietTo
}
