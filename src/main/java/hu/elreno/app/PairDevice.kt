/*
 * Pairs this device with the server and binds it to one SIM, reporting through the caller's
 * Compose state holders. A non-blank code is sent trimmed, and a blank one falls back to the
 * stored user token. On success the token and the SIM binding are saved before onPaired runs, and
 * busy is cleared on every exit.
 */
package hu.elreno.app

import android.content.res.Resources
import android.telephony.SubscriptionInfo

import androidx.compose.runtime.MutableState

import hu.elreno.app.net.ApiClient
import hu.elreno.app.net.ApiException
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore

import org.json.JSONObject

/**
 * Device pairing: with the entered code, or, when no code was entered,
 * with the signed-in account's token.
 */
internal suspend fun pairDevice(
    prefs: Prefs,
    info: JSONObject,
    secure: SecureStore,
    sim: SubscriptionInfo,
    onPaired: () -> Unit,
    res: Resources,
    onLogout: () -> Unit,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
        try {
            val api = ApiClient(prefs.baseUrl)
            val body = if (code.value.isNotBlank()) {
                api.pairWithCode(code.value.trim(), info)
            } else {
                // A missing token throws an ApiException with code unauthorized, which the catch
                // below turns into onLogout.
                val userToken = secure.get("user_token")
                    ?: throw ApiException(401, "unauthorized", "")
                api.pairWithUserToken(userToken, info)
            }
            // If device_token is absent, getString throws, the generic catch shows the network
            // message, and nothing is saved.
            secure.put("device_token", body.getString("device_token"))
            prefs.deviceId = body.optLong("device_id")
            prefs.boundSubscriptionId = sim.subscriptionId
            // simSlotIndex counts from zero, so slot 0 is shown as SIM 1.
            prefs.boundSimLabel = "SIM ${sim.simSlotIndex + 1} · ${sim.carrierName}"
            onPaired()
        } catch (e: ApiException) {
            // An unauthorized code logs out and leaves error null instead of showing a message.
            error.value = when (e.code) {
                "invalid_code" -> res.getString(R.string.err_code)
                "forbidden" -> res.getString(R.string.err_not_owner)
                "unauthorized" -> { onLogout(); null }
                else -> res.getString(R.string.err_server, e.code)
            }
        } catch (_: Exception) {
            error.value = res.getString(R.string.err_network)
        } finally {
            busy.value = false
        }
}
