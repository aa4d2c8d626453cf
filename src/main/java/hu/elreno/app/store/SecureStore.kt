package hu.elreno.app.store

import android.content.Context
import android.content.SharedPreferences

/**
 * Tokens (`"user_token"`, `"device_token"`) in a private preferences file of their own, apart
 * from [Prefs].
 */
class SecureStore(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("elreno_secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = sp.getString(key, null)

    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }
}
