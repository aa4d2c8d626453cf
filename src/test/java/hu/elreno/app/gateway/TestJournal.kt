package hu.elreno.app.gateway

import android.content.Context
import hu.elreno.app.store.Journal

/** Closes and drops the process-wide journal, so [Journal.get] opens this test's own database. */
fun freshJournal(context: Context): Journal {
    val field = Journal::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as Journal?)?.close()
    field.set(null, null)
    return Journal.get(context)
}
