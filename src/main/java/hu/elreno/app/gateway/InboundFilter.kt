package hu.elreno.app.gateway

import android.content.Context
import hu.elreno.app.store.Journal
import hu.elreno.app.store.Prefs
import java.security.MessageDigest

/**
 * Bejövő üzenet szűrése.
 *
 * - mode "all": minden válasz felmegy
 * - egyéb mód: csak azok, amelyeknek a SHA-256(salt + szám) ujjlenyomata szerepel
 *   az „allow” listában.
 */
object InboundFilter {

    fun shouldUpload(context: Context, prefs: Prefs, from: String, body: String): Boolean {
        // In "all" mode even senders that fail normalization are uploaded.
        if (prefs.inboundMode == "all") return true
        // STOP mindig átmegy
        if (Phone.isStop(body)) return true
        // Otherwise stop words pass before the number check. An unparseable sender is dropped,
        // since no allow-list hash could match.
        val normalized = Phone.normalize(from) ?: return false
        val hash = sha256Hex(prefs.inboundSalt + normalized)
        return Journal.get(context).isAllowHash(hash)
    }

    fun sha256Hex(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }
}
