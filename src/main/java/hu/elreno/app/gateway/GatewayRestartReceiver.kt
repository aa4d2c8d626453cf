package hu.elreno.app.gateway

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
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

/**
 * Brings the gateway back after a reboot or an app update, when it is wanted. Android may refuse
 * a foreground-service start from the background; the user is then told so in a notification.
 */
class GatewayRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        if (!gatewayWanted(context)) return
        try {
            context.startForegroundService(Intent(context, GatewayService::class.java))
        } catch (e: Exception) {
            context.getSystemService(NotificationManager::class.java)!!
                .notify(2, gatewayNotification(context, gatewayStartRefusedLine(context)).build())
        }
    }
}
