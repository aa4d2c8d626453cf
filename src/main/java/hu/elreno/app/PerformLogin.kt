/*
 * Signs in with the trimmed email and the raw password, sending the device maker and model as the
 * client name. On success the account token and name are stored before onDone runs. API errors
 * become localized messages, other exceptions show the network message, and busy is cleared on
 * every exit.
 */
package hu.elreno.app

import android.content.res.Resources
import android.os.Build

import androidx.compose.runtime.MutableState

import hu.elreno.app.net.ApiClient
import hu.elreno.app.net.ApiException
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore

/** Account login: persist the account token and name, then call onDone. */
internal suspend fun performLogin(
    prefs: Prefs,
    secure: SecureStore,
    onDone: () -> Unit,
    res: Resources,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
        try {
            val api = ApiClient(prefs.baseUrl)
            val body = api.login(
                email.value.trim(), password.value,
                "${Build.MANUFACTURER} ${Build.MODEL}"
            )
            // If token is missing, getString throws, the generic catch shows the network message,
            // and onDone is not called.
            secure.put("user_token", body.getString("token"))
            // A missing account object leaves accountName null.
            prefs.accountName = body.optJSONObject("account")?.optString("name")
            onDone()
        } catch (e: ApiException) {
            // Branches are tried in order, so a bad_response with a 5xx status still gets the
            // wrong-API message.
            error.value = when {
                e.code == "invalid_credentials" -> res.getString(R.string.err_credentials_detail)
                e.code == "account_not_activated" -> res.getString(R.string.err_not_activated)
                e.code == "too_many_attempts" -> {
                    // Lockout length rounded up to whole minutes.
                    val mins = ((e.retryAfterSeconds ?: 900) + 59) / 60
                    // E.g. 61 seconds gives (61 + 59) / 60 = 2 minutes, and with no value 900
                    // seconds gives 15.
                    res.getString(R.string.err_locked, mins)
                }
                // An unusable body or HTTP 404: the base URL does not point at our API.
                e.code == "bad_response" || e.http == 404 ->
                    res.getString(R.string.err_not_elreno, prefs.baseUrl)
                e.http >= 500 -> res.getString(R.string.err_server_down, e.http)
                else -> res.getString(R.string.err_server, e.code)
            }
        } catch (_: Exception) {
            error.value = res.getString(R.string.err_network)
        } finally {
            busy.value = false
        }
}
