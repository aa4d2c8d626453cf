package hu.elreno.app.gateway

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import hu.elreno.app.store.Journal

/**
 * The single place that hands a message to a SIM.
 *
 * Every part gets both a sent and a delivered PendingIntent with a distinct
 * identity, so delivery state is reported per part. PendingIntents carry just
 * the message id and part number, not the body.
 */
object SmsSender {

    const val ACTION_SENT = "hu.elreno.app.SMS_SENT"
    const val ACTION_DELIVERED = "hu.elreno.app.SMS_DELIVERED"
    const val EXTRA_ID = "message_id"
    const val EXTRA_PART = "part"

    /**
     * From Android 12 (API 31) the per-subscription manager comes from the system service. Older
     * releases only offer the deprecated static factory.
     */
    fun smsManagerFor(context: Context, subscriptionId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }

    /** The parts this body will span on that subscription. */
    fun partsOf(context: Context, subscriptionId: Int, body: String): ArrayList<String> =
        smsManagerFor(context, subscriptionId).divideMessage(body)

    /** Sends [msg] via [parts] (already split) from [subscriptionId]. */
    fun send(context: Context, subscriptionId: Int, msg: Journal.Msg, parts: ArrayList<String>) {
        val sent = ArrayList<PendingIntent>()
        val delivered = ArrayList<PendingIntent>()
        // Parts are numbered from 1. Both lists hold one entry per part in the same order, because
        // sendMultipartTextMessage pairs them with the parts by index.
        parts.indices.forEach { part ->
            sent += pending(context, ACTION_SENT, msg.id, part + 1)
            delivered += pending(context, ACTION_DELIVERED, msg.id, part + 1)
        }
        smsManagerFor(context, subscriptionId).sendMultipartTextMessage(
            msg.to, null, parts, sent, delivered,
        )
    }

    private fun pending(context: Context, action: String, id: String, part: Int): PendingIntent {
        // Every part uses request code 0, and extras do not make PendingIntents differ. That is
        // why the data URI below has to vary.
        val intent = Intent(context, SmsResultReceiver::class.java)
            .setAction(action)
            // Give each (id, part, action) a distinct data URI so the
            // PendingIntents of a multi-part message stay separate.
            .setData(Uri.parse("elreno://sms/${Uri.encode(action)}/${Uri.encode(id)}/$part"))
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_PART, part)
        // Only the delivery intent is mutable, so extras added when it fires reach the receiver.
        // FLAG_ONE_SHOT lets each report fire once.
        val flags = PendingIntent.FLAG_ONE_SHOT or
            (if (action == ACTION_DELIVERED) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE)
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }
}
