package hu.elreno.app.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hu.elreno.app.net.ApiException
import java.io.InputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * A kontaktlista-import varázsló állapota: feltöltés, konfigurálás,
 * ellenőrzés, véglegesítés és elvetés a [ContactsModel] API-ján keresztül.
 */
class ImportFlow(private val m: ContactsModel) {
    /** Aktív import-feladat. */
    var job by mutableStateOf<ImportJob?>(null)
    /** Folyamatjelző — true, amíg egy szerverhívás fut. */
    var busy by mutableStateOf(false)
    var startError by mutableStateOf<ApiException?>(null)

    /** A futó ellenőrzés vagy véglegesítés; az elvetés leállítja a lekérdezését. */
    private var poll: Job? = null

    /** A konfiguráció-mentéseket sorba rendezi. */
    private val configureLock = Mutex()

    private val api: ContactsApi get() = m.api

    /** Új import indítása fájl-feltöltéssel. [listId]-val meglévő listába,
     * [newListName]-mel újba. [dedupSkip] esetén a dedup-mód azonnal `skip`
     * lesz. Sikeres indítás után [then]. */
    fun upload(fileName: String, mime: String, size: Long, open: () -> InputStream,
            listId: Long?, newListName: String?, dedupSkip: Boolean, then: () -> Unit) {
        busy = true
        startError = null
        m.run(onError = { startError = it; true }) {
            try {
                var fresh = api.importUpload(fileName, mime, size, open, listId, newListName)
                // A skip-felülírás még [then] előtt lefut.
                if (dedupSkip) {
                    // The returned job replaces the uploaded one, so the published job already
                    // carries the skip setting.
                    fresh = api.importConfigure(fresh.id, JSONObject().put("dedup_mode", "skip"))
                }
                job = fresh
                then()
            } finally { busy = false }
        }
    }

    /** Konfiguráció-mentés → friss job. A [patch] a zár alatt aktuális jobból készül. */
    fun configure(patch: (ImportJob) -> JSONObject) {
        if (job == null) return
        busy = true
        m.run {
            try {
                configureLock.withLock {
                    // Reads the job inside the lock so each patch builds on the previous save's
                    // result instead of a stale copy; if the job was cleared while waiting, no
                    // request is sent.
                    val cur = job ?: return@withLock
                    job = api.importConfigure(cur.id, patch(cur))
                }
            } finally { busy = false }
        }
    }

    /** Konfiguráció-mentés kész patch-csel. */
    fun configure(patch: JSONObject) {
        configure { patch }
    }

    /** Egy oszlop leképezésének cseréje; a mapping oszlop szerint rendezve megy fel. */
    fun setMapping(col: Int, item: ImportMap) {
        configure { j ->
            val next = j.mapping.filterNot { it.col == col } + item
            JSONObject().put("mapping", JSONArray(next.sortedBy { it.col }.map { it.toJson() }))
        }
    }

    /** Ellenőrzés futtatása; [then] csak `validated` állapotnál fut. */
    fun validate(then: () -> Unit) {
        val id = job?.id ?: return
        busy = true
        poll = m.run {
            try {
                job = pollWhileRunning(api.importValidate(id))
                if (job?.status == "validated") then()
            } finally { busy = false }
        }
    }

    /** Import véglegesítése. [then] a kész (`done`) jobot kapja. */
    fun commit(then: (ImportJob) -> Unit) {
        val id = job?.id ?: return
        busy = true
        poll = m.run {
            try {
                job = pollWhileRunning(api.importCommit(id))
                if (job?.status == "done") job?.let(then)
            } finally { busy = false }
        }
    }

    /** Import elvetése; a szerveroldali törlés csak uploaded/validated/failed
     * állapotban megy ki, a hibáját elnyeljük. */
    fun cancel() {
        val id = job?.id ?: return
        val status = job?.status
        // The job is cleared before the request so the wizard closes at once; the status was
        // captured first because it decides whether a server delete is sent.
        job = null
        poll?.cancel()
        if (status in setOf("uploaded", "validated", "failed")) {
            m.run(onError = { true }) { api.importCancel(id) }
        }
    }

    /** A riport bezárása. */
    fun finish() {
        job = null
        // Clears the flag so a later import starts without the timeout notice.
        stillRunning = false
    }

    /**
     * Amíg a job fut, 2,5 másodpercenként újra lekéri, legfeljebb 15 percig,
     * közben a haladást a [job]-ban mutatva. Ha a limit előbb lejár,
     * [stillRunning] jelzi, hogy a szerver még dolgozik.
     */
    private suspend fun pollWhileRunning(fresh: ImportJob): ImportJob {
        var cur = fresh
        var waited = 0L
        // Polls every 2500 ms until the job stops running or 900000 ms (15 × 60000) have passed,
        // so at most 360 refetches.
        while (cur.running && waited < 15 * 60_000L) {
            // Publishes each intermediate state so progress shows while waiting; the caller stores
            // the final one.
            job = cur
            delay(2500)
            waited += 2500
            cur = api.importGet(cur.id)
        }
        // True only when the loop ended on the time limit rather than on completion.
        stillRunning = cur.running
        return cur
    }

    /** True, ha a job a várakozási limit lejártakor még futott. */
    var stillRunning by mutableStateOf(false)
}
