/*
 * Stores outgoing messages as rows that move through string states from lease to a terminal
 * outcome, keeps an event log of each transition to report, and buffers inbound SMS and a set of
 * allow-list hashes. insertLeased creates or re-leases a row. markDispatching only advances rows
 * already in accepted, and records the part count. recordSent counts each part's outcome and, once
 * every part is counted, finishTx sets the terminal state and nulls the body in the same
 * transaction. recordDelivery then advances submitted or unknown rows. Every state-changing method
 * writes its event rows through addEventTx inside its own transaction. pendingEvents with
 * deleteEvents, and pendingInbound with deleteInbound, drain their tables in batches by the
 * returned ids.
 */
package hu.elreno.app.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLite journal of outgoing messages, their events, inbound SMS and allow-list hashes.
 *
 * Owns the content (`body`) lifecycle: it is stored from intake and nulled at the terminal
 * outcome atomically with the aggregate update.
 *
 * Obtained via [get]; a process holds exactly one instance.
 */
class Journal private constructor(context: Context) :
    SQLiteOpenHelper(context, "journal.db", null, 3) {

    /**
     * State names stored in message.state; the same strings are written as event names in the
     * event table.
     */
    companion object {
        const val LEASED = "leased"
        const val RELEASED = "released"
        const val DISPATCHING = "dispatching"
        const val ACCEPTED = "accepted"
        const val REVOKED = "revoked"
        const val SUBMITTED = "submitted"
        const val FAILED = "failed"
        const val UNKNOWN = "unknown"
        const val DELIVERED = "delivered"
        const val DELIVERY_FAILED = "delivery_failed"

        @Volatile
        private var INSTANCE: Journal? = null
        /**
         * Double-checked locking: the volatile field lets later callers skip the lock, and the
         * applicationContext keeps the helper from holding a shorter-lived Context.
         */
        fun get(context: Context): Journal = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Journal(context.applicationContext).also { INSTANCE = it }
        }
    }

    /**
     * A fresh install gets the full version-3 schema here, so onUpgrade never runs for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE message (
                message_id TEXT PRIMARY KEY, lease_id TEXT NOT NULL, to_number TEXT NOT NULL, body TEXT,
                state TEXT NOT NULL, parts_total INTEGER NOT NULL DEFAULT 0,
                parts_ok INTEGER NOT NULL DEFAULT 0, parts_failed INTEGER NOT NULL DEFAULT 0,
                parts_other INTEGER NOT NULL DEFAULT 0, parts_delivered INTEGER NOT NULL DEFAULT 0, last_code TEXT,
                created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, source TEXT)"""
        )
        // Shared with onUpgrade so that new and upgraded databases get the same inbound tables; IF
        // NOT EXISTS keeps a repeated call harmless.
        createInboundTables(db)
        db.execSQL(
            """CREATE TABLE event (
                id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT NOT NULL, event TEXT NOT NULL,
                part INTEGER NOT NULL, parts_total INTEGER, code TEXT, at TEXT NOT NULL)"""
        )
    }

    /**
     * The steps are cumulative: a version-1 database runs both, and a version-2 database only adds
     * the inbound tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE message ADD COLUMN source TEXT")
        if (oldVersion < 3) createInboundTables(db)
    }

    private fun createInboundTables(db: SQLiteDatabase) {
        // Inbound SMS waiting to be reported; removed via deleteInbound.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS inbound (
            device_msg_id TEXT PRIMARY KEY, from_number TEXT NOT NULL, body TEXT NOT NULL, received_at TEXT NOT NULL)"""
        )
        // The current set of allow-list hashes.
        db.execSQL("CREATE TABLE IF NOT EXISTS allow_hash (hash TEXT PRIMARY KEY)")
    }

    // ---- inbound (incoming SMS) ----

    fun addInbound(deviceMsgId: String, from: String, body: String, receivedAt: String) {
        // CONFLICT_IGNORE keeps the first row for a device_msg_id, so storing the same SMS again
        // does not produce a second report entry.
        writableDatabase.insertWithOnConflict("inbound", null, ContentValues().apply {
            put("device_msg_id", deviceMsgId); put("from_number", from)
            put("body", body); put("received_at", receivedAt)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** Oldest pending inbound messages (by received_at), as their ids and a JSON report. */
    fun pendingInbound(limit: Int): Pair<List<String>, JSONArray> {
        val ids = ArrayList<String>(); val arr = JSONArray()
        // Rows are ordered by the text of received_at as stored.
        readableDatabase.rawQuery(
            "SELECT device_msg_id, from_number, body, received_at FROM inbound ORDER BY received_at LIMIT $limit", null
        ).use { c ->
            while (c.moveToNext()) {
                ids += c.getString(0)
                arr.put(JSONObject().put("device_msg_id", c.getString(0)).put("from", c.getString(1))
                    .put("body", c.getString(2)).put("received_at", c.getString(3)))
            }
        }
        // The ids line up one-to-one with the JSON entries, so passing them to deleteInbound
        // removes exactly the rows in this batch.
        return ids to arr
    }

    fun deleteInbound(ids: List<String>) {
        // An empty list would produce the SQL "IN ()", so it returns early.
        if (ids.isEmpty()) return
        // One placeholder per id, for example three ids give "IN (?,?,?)", with the ids bound as
        // arguments.
        writableDatabase.execSQL(
            "DELETE FROM inbound WHERE device_msg_id IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray())
    }

    fun pendingInboundCount(): Int = readableDatabase.rawQuery("SELECT count(*) FROM inbound", null)
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Replaces all stored allow-list hashes in one transaction. */
    fun replaceAllowHashes(hashes: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete and the inserts share one transaction, so an exception before
            // setTransactionSuccessful rolls back and the previous set remains.
            db.execSQL("DELETE FROM allow_hash")
            // OR IGNORE turns duplicate hashes in the input into a single row instead of an error.
            val st = db.compileStatement("INSERT OR IGNORE INTO allow_hash (hash) VALUES (?)")
            st.use { for (h in hashes) { st.bindString(1, h); st.executeInsert() } }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * True when at least one row matches, because moveToFirst succeeds only on a non-empty cursor.
     */
    fun isAllowHash(hash: String): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM allow_hash WHERE hash = ?", arrayOf(hash)).use { it.moveToFirst() }

    /**
     * Wall-clock milliseconds for created_at and updated_at, while event rows carry ISO-8601 text
     * from Instant.
     */
    private fun now() = System.currentTimeMillis()

    /** Records a leased message (content stored). Idempotent on `message_id`. */
    fun insertLeased(leaseId: String, id: String, to: String, body: String, source: String? = null) {
        val cv = ContentValues().apply {
            put("message_id", id); put("lease_id", leaseId); put("to_number", to); put("body", body)
            put("source", source); put("state", LEASED); put("created_at", now()); put("updated_at", now())
        }
        val db = writableDatabase
        // With CONFLICT_IGNORE, an existing message_id yields -1 instead of a new row id.
        val res = db.insertWithOnConflict("message", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        // Only a released or revoked row is re-leased. Any other state is left as it is, so a
        // repeated lease of an in-flight or finished message changes nothing. The stored body is
        // not replaced, and a null source keeps the old one.
        if (res == -1L) {
            // Row already exists: if it was released or revoked, move it to the new lease.
            db.execSQL(
                "UPDATE message SET lease_id = ?, state = ?, source = COALESCE(?, source), updated_at = ? " +
                    "WHERE message_id = ? AND state IN (?, ?)",
                arrayOf(leaseId, LEASED, source, now(), id, RELEASED, REVOKED)
            )
        }
    }

    fun state(id: String): String? =
        readableDatabase.rawQuery("SELECT state FROM message WHERE message_id = ?", arrayOf(id))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Unconditional: it writes no event and leaves body untouched, unlike the transactional
     * transitions below.
     */
    fun setState(id: String, state: String) {
        writableDatabase.execSQL(
            "UPDATE message SET state = ?, updated_at = ? WHERE message_id = ?", arrayOf(state, now(), id)
        )
    }

    /**
     * Transition `accepted -> dispatching` atomically with `parts_total` and a `dispatching` event.
     * Returns `true` if the transition happened, `false` if the row was not `accepted`.
     */
    fun markDispatching(id: String, partsTotal: Int): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The state = accepted guard makes the transition happen once: of two racing calls,
            // only one changes a row.
            val st = db.compileStatement(
                "UPDATE message SET state = ?, parts_total = ?, updated_at = ? WHERE message_id = ? AND state = ?"
            )
            st.bindString(1, DISPATCHING); st.bindLong(2, partsTotal.toLong()); st.bindLong(3, now())
            st.bindString(4, id); st.bindString(5, ACCEPTED)
            // executeUpdateDelete returns the number of rows changed, which is 1 only when the row
            // existed and was accepted.
            val won = st.use { it.executeUpdateDelete() } == 1
            // When the update lost, the transaction ends without being marked successful, so no
            // event is written.
            if (won) { addEventTx(db, id, DISPATCHING, 0, partsTotal, null); db.setTransactionSuccessful() }
            return won
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Records a per-part send outcome for a `dispatching` message and, when the last part
     * lands, finalizes the aggregate atomically (state update + content nulling + event) inside
     * one transaction. Returns the terminal state if this call finalized the message, else `null`.
     *
     * Outcome classification: `ok` -> parts_ok; a definite failure -> parts_failed;
     * anything else -> parts_other (-> unknown).
     */
    fun recordSent(id: String, part: Int, ok: Boolean, definiteFail: Boolean, code: String?): String? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // ok wins over definiteFail; the column name comes only from these three literals, so
            // interpolating it into the SQL is bounded.
            val col = when { ok -> "parts_ok"; definiteFail -> "parts_failed"; else -> "parts_other" }
            db.execSQL(
                "UPDATE message SET $col = $col + 1, last_code = COALESCE(?, last_code), updated_at = ? " +
                    "WHERE message_id = ? AND state = ?", arrayOf(code, now(), id, DISPATCHING)
            )
            // If the row is not dispatching, because it is already finalized or the id is unknown,
            // the update matched nothing and this returns null. The call then commits the empty
            // transaction and returns null, so late part reports add neither counts nor events.
            val counts = db.rawQuery(
                "SELECT parts_total, parts_ok, parts_failed, parts_other, last_code FROM message WHERE message_id = ? AND state = ?",
                arrayOf(id, DISPATCHING)
            ).use {
                if (it.moveToFirst()) arrayOf(
                    it.getInt(0), it.getInt(1), it.getInt(2), it.getInt(3), it.getString(4)
                ) else null
            } ?: run { db.setTransactionSuccessful(); return null }
            val total = counts[0] as Int
            // Every counted part gets its own event carrying the part number and the part total.
            addEventTx(db, id, if (ok) SUBMITTED else if (definiteFail) FAILED else UNKNOWN, part, total, code)

            // For example, with total 3: ok 3 gives SUBMITTED, failed 3 gives FAILED, and ok 2
            // with failed 1 gives UNKNOWN. Any mix of outcomes is unknown.
            val done = (counts[1] as Int) + (counts[2] as Int) + (counts[3] as Int)
            var terminal: String? = null
            if (done >= total) {
                terminal = when {
                    (counts[1] as Int) == total -> SUBMITTED
                    (counts[2] as Int) == total -> FAILED
                    else -> UNKNOWN
                }
                // The last_code read back already includes this call's code through the COALESCE
                // above, so the final event carries the most recent non-null code.
                finishTx(db, id, terminal, total, counts[4] as String?)
            }
            db.setTransactionSuccessful()
            return terminal
        } finally {
            db.endTransaction()
        }
    }

    /** Forces a `dispatching` aggregate to `unknown`; content is nulled. */
    fun markUnknown(id: String, code: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // -1 marks a row that is not dispatching; such a row is left unchanged and no event is
            // written.
            val total = db.rawQuery(
                "SELECT parts_total FROM message WHERE message_id = ? AND state = ?", arrayOf(id, DISPATCHING)
            ).use { if (it.moveToFirst()) it.getInt(0) else -1 }
            if (total >= 0) finishTx(db, id, UNKNOWN, total, code)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun recordDelivery(id: String, part: Int, delivered: Boolean, code: String?) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // This event is appended even when the row is missing or in a state that the checks
            // below ignore.
            addEventTx(db, id, if (delivered) DELIVERED else DELIVERY_FAILED, part, null, code)
            val row = db.rawQuery(
                "SELECT state, parts_total, parts_delivered FROM message WHERE message_id = ?", arrayOf(id)
            ).use {
                if (it.moveToFirst()) Triple(it.getString(0), it.getInt(1), it.getInt(2)) else null
            }
            // Only submitted or unknown rows change state from delivery reports; for any other
            // state only the event above is recorded.
            if (row != null && (row.first == SUBMITTED || row.first == UNKNOWN)) {
                // One failed part moves the whole message to delivery_failed. Later reports then
                // see a state outside submitted or unknown and only add their per-part event.
                if (!delivered) {
                    db.execSQL(
                        "UPDATE message SET state = ?, updated_at = ? WHERE message_id = ?",
                        arrayOf(DELIVERY_FAILED, now(), id)
                    )
                    addEventTx(db, id, DELIVERY_FAILED, 0, row.second, code)
                } else {
                    // For example, with parts_total 2: the first delivered report stores 1 and the
                    // second stores 2, which reaches the total and sets DELIVERED.
                    val n = row.third + 1
                    db.execSQL(
                        "UPDATE message SET parts_delivered = ?, updated_at = ? WHERE message_id = ?",
                        arrayOf(n, now(), id)
                    )
                    if (n >= row.second) {
                        db.execSQL(
                            "UPDATE message SET state = ? WHERE message_id = ?",
                            arrayOf(DELIVERED, id)
                        )
                        addEventTx(db, id, DELIVERED, 0, row.second, null)
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Must run inside the caller's open transaction so that the state change, the body nulling and
     * the aggregate event commit together.
     */
    private fun finishTx(db: SQLiteDatabase, id: String, state: String, total: Int, code: String?) {
        db.execSQL(
            "UPDATE message SET state = ?, body = NULL, updated_at = ? WHERE message_id = ?",
            arrayOf(state, now(), id)
        )
        addEventTx(db, id, state, 0, total, code)
    }

    /**
     * part 0 marks an aggregate event; parts_total and code are left NULL when not given, and
     * pendingEvents omits them from the JSON.
     */
    private fun addEventTx(db: SQLiteDatabase, id: String, event: String, part: Int, total: Int?, code: String?) {
        val cv = ContentValues().apply {
            put("message_id", id); put("event", event); put("part", part)
            if (total != null) put("parts_total", total)
            if (code != null) put("code", code)
            put("at", Instant.now().toString())
        }
        db.insert("event", null, cv)
    }

    /** A journaled outgoing message. */
    data class Msg(
        val id: String, val leaseId: String, val to: String, val body: String?,
        val state: String, val partsTotal: Int, val updatedAt: Long,
        val source: String? = null
    ) {
        /** Whether the message's source starts with "campaign". */
        val isCampaign: Boolean get() = source?.startsWith("campaign") == true
    }

    /** Messages in the given states, oldest first. */
    fun messagesIn(vararg states: String): List<Msg> {
        // One placeholder per requested state, bound from the vararg array.
        val ph = states.joinToString(",") { "?" }
        val out = ArrayList<Msg>()
        // body is null once the message has been finalized, and source is null for rows stored
        // without one.
        readableDatabase.rawQuery(
            "SELECT message_id, lease_id, to_number, body, state, parts_total, updated_at, source FROM message WHERE state IN ($ph) ORDER BY created_at",
            states
        ).use { c -> while (c.moveToNext()) out += Msg(
            c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5), c.getLong(6),
            if (c.isNull(7)) null else c.getString(7)
        ) }
        return out
    }

    /** Per-message view: the part counters + timestamps, without content. */
    data class Parts(
        val state: String, val total: Int, val ok: Int, val failed: Int,
        val other: Int, val lastCode: String?, val takenAt: Long, val updatedAt: Long
    )

    /**
     * takenAt is the row's created_at, which insertLeased sets on first insertion and a re-lease
     * does not change.
     */
    fun parts(id: String): Parts? = readableDatabase.rawQuery(
        "SELECT state, parts_total, parts_ok, parts_failed, parts_other, last_code, created_at, updated_at " +
            "FROM message WHERE message_id = ?", arrayOf(id)
    ).use {
        if (!it.moveToFirst()) null else Parts(
            it.getString(0), it.getInt(1), it.getInt(2), it.getInt(3), it.getInt(4),
            if (it.isNull(5)) null else it.getString(5), it.getLong(6), it.getLong(7)
        )
    }

    /**
     * Counts rows whose state is any of the given states, using the same placeholder scheme as
     * messagesIn.
     */
    fun countIn(vararg states: String): Int {
        val ph = states.joinToString(",") { "?" }
        return readableDatabase.rawQuery("SELECT count(*) FROM message WHERE state IN ($ph)", states)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /** Pending events to report, oldest first. */
    fun pendingEvents(limit: Int): Pair<List<Long>, JSONArray> {
        // seq repeats the autoincrement id, so each report entry carries its log position; the ids
        // list is what deleteEvents takes back.
        val ids = ArrayList<Long>(); val arr = JSONArray()
        readableDatabase.rawQuery(
            "SELECT id, message_id, event, part, parts_total, code, at FROM event ORDER BY id LIMIT $limit", null
        ).use { c ->
            while (c.moveToNext()) {
                ids += c.getLong(0)
                val o = JSONObject()
                o.put("message_id", c.getString(1)); o.put("event", c.getString(2)); o.put("part", c.getInt(3))
                if (!c.isNull(4)) o.put("parts_total", c.getInt(4))
                if (!c.isNull(5)) o.put("code", c.getString(5))
                o.put("at", c.getString(6)); o.put("seq", c.getLong(0))
                arr.put(o)
            }
        }
        return ids to arr
    }

    fun deleteEvents(ids: List<Long>) {
        if (ids.isEmpty()) return
        // The ids are Longs, so they are joined into the SQL directly rather than bound as
        // placeholders.
        writableDatabase.execSQL("DELETE FROM event WHERE id IN (${ids.joinToString(",")})")
    }

    /** Number of events awaiting report. */
    fun pendingEventCount(): Int =
        readableDatabase.rawQuery("SELECT count(*) FROM event", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
}
