/*
 * Copies rate, jitter and quiet-hours settings from a server JSON object into prefs; keys that are
 * absent, or a null object, leave the stored values unchanged.
 */
package hu.elreno.app.gateway

import hu.elreno.app.store.Prefs
import org.json.JSONObject

fun applyDeviceSettings(prefs: Prefs, settings: JSONObject?) {
    if (settings == null) return
    // For a present key whose value can't be read as the expected type, the fallback is the stored
    // value, so that value is kept.
    if (settings.has("rate_per_minute")) prefs.ratePerMinute = settings.optInt("rate_per_minute", prefs.ratePerMinute)
    if (settings.has("rate_per_hour")) prefs.ratePerHour = settings.optInt("rate_per_hour", prefs.ratePerHour)
    if (settings.has("jitter_seconds")) prefs.jitterSeconds = settings.optInt("jitter_seconds", prefs.jitterSeconds)
    if (settings.has("quiet_hours_enabled")) prefs.quietEnabled = settings.optBoolean("quiet_hours_enabled", prefs.quietEnabled)
    if (settings.has("quiet_from")) prefs.quietFrom = settings.optString("quiet_from", prefs.quietFrom)
    if (settings.has("quiet_to")) prefs.quietTo = settings.optString("quiet_to", prefs.quietTo)
}
