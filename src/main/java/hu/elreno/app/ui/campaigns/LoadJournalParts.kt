/*
 * Fetches the journal parts for an id from the context's Journal, possibly null.
 */
package hu.elreno.app.ui.campaigns

import android.content.Context
import hu.elreno.app.store.Journal

fun loadJournalParts(context: Context, id: String): Journal.Parts? =
    Journal.get(context).parts(id)
