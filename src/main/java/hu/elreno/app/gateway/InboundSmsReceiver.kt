/*
 * Receives incoming SMS for the bound SIM and keeps those InboundFilter accepts. Each kept message
 * is recorded in the Journal with a random id and the current timestamp, then GatewayService is
 * poked.
 */
package hu.elreno.app.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import hu.elreno.app.store.Journal
import hu.elreno.app.store.Prefs
import java.time.Instant
import java.util.UUID

/**
 * Bejövő SMS fogadása -> (szűrő alapján) a naplóba rögzítés, majd a szolgáltatás értesítése.
 */
class InboundSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val prefs = Prefs(context)
        // A negative bound id means no SIM is assigned, so every message is ignored.
        if (prefs.boundSubscriptionId < 0) return
        // Csak a hozzárendelt SIM-re érkező üzeneteket kezeljük.
        val subId = intent.getIntExtra(
            SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
            intent.getIntExtra("subscription", -1),
        )
        // If neither extra is present, subId is -1 and the message is accepted. For example, subId
        // 2 with bound id 1 is skipped.
        if (subId >= 0 && subId != prefs.boundSubscriptionId) return

        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (msgs.isEmpty()) return
        val from = msgs[0].displayOriginatingAddress ?: msgs[0].originatingAddress ?: return
        // A multipart message arrives as several PDUs whose bodies are joined in order; a null
        // body adds nothing.
        val body = msgs.joinToString("") { it.displayMessageBody ?: it.messageBody ?: "" }

        if (!InboundFilter.shouldUpload(context, prefs, from, body)) return

        val journal = Journal.get(context)
        val ts = Instant.now().toString()
        journal.addInbound(UUID.randomUUID().toString(), from, body, ts)
        GatewayService.poke(context)
    }
}
