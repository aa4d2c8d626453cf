/*
 * Sends boot and package-replaced broadcasts to GatewayRestartReceiver with a stored device token
 * and a bound subscription, and checks whether the gateway service is started. A last broadcast
 * goes through a context whose startForegroundService throws, and the test expects a notification
 * with the refusal title instead.
 */
package hu.elreno.app.gateway

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** After a reboot or an update the gateway comes back only when wanted, or says it could not. */
@RunWith(RobolectricTestRunner::class)
class GatewayRestartReceiverTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun restartStartsTheServiceOnlyWhenWantedAndReportsARefusedStart() {
        val prefs = Prefs(ctx)
        SecureStore(ctx).put("device_token", "d-1")
        prefs.boundSubscriptionId = 1
        // The token and subscription are set but gatewayEnabled is not yet true, so no service
        // start is expected.
        GatewayRestartReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(ctx).nextStartedService)

        prefs.gatewayEnabled = true
        GatewayRestartReceiver().onReceive(ctx, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(ComponentName(ctx, GatewayService::class.java), shadowOf(ctx).nextStartedService.component)

        // ContextWrapper passes everything except the foreground start on to the app context, so
        // the notification reaches the same NotificationManager the shadow reads.
        val refusing = object : ContextWrapper(ctx) {
            override fun startForegroundService(service: Intent): ComponentName =
                throw IllegalStateException("not allowed")
        }
        GatewayRestartReceiver().onReceive(refusing, Intent(Intent.ACTION_BOOT_COMPLETED))
        // single() requires exactly one notification, so the two earlier broadcasts posted none.
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(gatewayStartRefusedLine(ctx), shown.extras.getString(Notification.EXTRA_TITLE))
    }
}
