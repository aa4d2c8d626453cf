package hu.elreno.app.gateway

import android.content.Context
import hu.elreno.app.store.Journal

/** Drops the process-wide journal, so the next [Journal.get] opens this test's own database. */
fun freshJournal(context: Context): Journal {
    Journal::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return Journal.get(context)
}
