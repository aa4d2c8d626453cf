package hu.elreno.app.store

import android.content.Context
import android.content.SharedPreferences
import hu.elreno.app.BuildConfig
import org.json.JSONArray

/**
 * Plain app settings over SharedPreferences, so every instance sees the same values; receivers
 * build a new one on each broadcast. Tokens are kept in [SecureStore], not here.
 */
class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("elreno_prefs", Context.MODE_PRIVATE)

    /** Server root; always ends with `/`. */
    var baseUrl: String
        get() = sp.getString("base_url", null) ?: BuildConfig.DEFAULT_BASE_URL
        set(v) = sp.edit().putString("base_url", if (v.endsWith("/")) v else "$v/").apply()

    var accountName: String?
        get() = sp.getString("account_name", null)
        set(v) = sp.edit().putString("account_name", v).apply()

    var deviceId: Long
        get() = sp.getLong("device_id", 0L)
        set(v) = sp.edit().putLong("device_id", v).apply()

    /** Subscription id of the SIM the gateway sends from; negative means no SIM is bound. */
    var boundSubscriptionId: Int
        get() = sp.getInt("bound_subscription_id", -1)
        set(v) = sp.edit().putInt("bound_subscription_id", v).apply()

    var boundSimLabel: String?
        get() = sp.getString("bound_sim_label", null)
        set(v) = sp.edit().putString("bound_sim_label", v).apply()

    /** Whether the user switched the gateway on. */
    var gatewayEnabled: Boolean
        get() = sp.getBoolean("gateway_enabled", false)
        set(v) = sp.edit().putBoolean("gateway_enabled", v).apply()

    // Device settings; the server's copy wins (applyDeviceSettings).
    var ratePerMinute: Int
        get() = sp.getInt("rate_per_minute", 6)
        set(v) = sp.edit().putInt("rate_per_minute", v).apply()

    var ratePerHour: Int
        get() = sp.getInt("rate_per_hour", 200)
        set(v) = sp.edit().putInt("rate_per_hour", v).apply()

    var jitterSeconds: Int
        get() = sp.getInt("jitter_seconds", 5)
        set(v) = sp.edit().putInt("jitter_seconds", v).apply()

    var quietEnabled: Boolean
        get() = sp.getBoolean("quiet_hours_enabled", true)
        set(v) = sp.edit().putBoolean("quiet_hours_enabled", v).apply()

    /** Local time `HH:mm`. */
    var quietFrom: String
        get() = sp.getString("quiet_from", null) ?: "20:00"
        set(v) = sp.edit().putString("quiet_from", v).apply()

    /** Local time `HH:mm`, exclusive. */
    var quietTo: String
        get() = sp.getString("quiet_to", null) ?: "08:00"
        set(v) = sp.edit().putString("quiet_to", v).apply()

    /** Server `settings_version` of the settings held above. */
    var settingsVersion: Int
        get() = sp.getInt("settings_version", 0)
        set(v) = sp.edit().putInt("settings_version", v).apply()

    /** `"all"` uploads every reply; any other value only STOP and allow-listed senders. */
    var inboundMode: String
        get() = sp.getString("inbound_mode", null) ?: "known"
        set(v) = sp.edit().putString("inbound_mode", v).apply()

    /** Salt of the allow-list hashes. */
    var inboundSalt: String
        get() = sp.getString("inbound_salt", null) ?: ""
        set(v) = sp.edit().putString("inbound_salt", v).apply()

    /** Last `device/v1/app-version` answer, verbatim. */
    var updateJson: String?
        get() = sp.getString("update_json", null)
        set(v) = sp.edit().putString("update_json", v).apply()

    /** Epoch ms of the last update check; 0 = never. */
    var updateCheckedAt: Long
        get() = sp.getLong("update_checked_at", 0L)
        set(v) = sp.edit().putLong("update_checked_at", v).apply()

    var lastTestNumber: String?
        get() = sp.getString("last_test_number", null)
        set(v) = sp.edit().putString("last_test_number", v).apply()

    /** Field keys shown in a list's rows; null when never chosen for that list. */
    fun shownFields(listId: Long): List<String>? {
        val raw = sp.getString("shown_fields_$listId", null) ?: return null
        val a = JSONArray(raw)
        return List(a.length()) { a.getString(it) }
    }

    fun setShownFields(listId: Long, keys: List<String>) {
        sp.edit().putString("shown_fields_$listId", JSONArray(keys).toString()).apply()
    }
}
