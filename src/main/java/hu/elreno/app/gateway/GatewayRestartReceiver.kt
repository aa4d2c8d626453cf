package hu.elreno.app.gateway

import android.content.Context
import hu.elreno.app.R
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore

/**
 * Whether the gateway should be running: enabled, bound to a SIM
 * subscription, and paired (a device token is stored).
 */
fun gatewayWanted(context: Context): Boolean {
    // A negative subscription id means no SIM is bound. The token is read last and only when the
    // other two checks pass.
    val p = Prefs(context)
    return p.gatewayEnabled &&
        p.boundSubscriptionId >= 0 &&
        SecureStore(context).get("device_token") != null
}

/** Why the gateway did NOT come back, shown when its start was refused. */
fun gatewayStartRefusedLine(context: Context): String = context.getString(R.string.gw_start_refused)
