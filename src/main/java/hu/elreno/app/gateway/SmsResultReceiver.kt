/*
 * Handles the sent and delivered callbacks for SmsSender messages, identified by message id and
 * part index extras. It maps the radio result code or the delivery report status to a Journal
 * record, then pokes GatewayService.
 */
package hu.elreno.app.gateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage
import hu.elreno.app.store.Journal

/** A küldés eredményét (sent/delivered) a naplóba rögzíti, majd értesíti a szolgáltatást. */
class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val messageId = intent.getStringExtra(SmsSender.EXTRA_ID) ?: return
        val part = intent.getIntExtra(SmsSender.EXTRA_PART, 0)
        val journal = Journal.get(context)

        when (intent.action) {
            SmsSender.ACTION_SENT -> {
                // Only RESULT_OK counts as success. No service, radio off and null PDU are flagged
                // permanent, and any other code is a failure reported as sent_rc_<code>.
                val rc = resultCode
                val ok = rc == Activity.RESULT_OK
                val permanent = rc == SmsManager.RESULT_ERROR_NO_SERVICE ||
                    rc == SmsManager.RESULT_ERROR_RADIO_OFF ||
                    rc == SmsManager.RESULT_ERROR_NULL_PDU
                journal.recordSent(messageId, part, ok, permanent, if (ok) null else "sent_rc_$rc")
            }
            SmsSender.ACTION_DELIVERED -> {
                val bytes = intent.getByteArrayExtra("pdu") ?: return
                val sms = SmsMessage.createFromPdu(
                    bytes, intent.getStringExtra("format"),
                ) ?: return
                val status = sms.status
                // Status 0..31 counts as delivered and 64 or above as failed. Values 32..63 record
                // nothing, though the service is still poked.
                when {
                    status in 0..31 -> journal.recordDelivery(messageId, part, true, null)
                    status >= 64 -> journal.recordDelivery(messageId, part, false, "status_$status")
                }
            }
        }
        GatewayService.poke(context)
    }
}
