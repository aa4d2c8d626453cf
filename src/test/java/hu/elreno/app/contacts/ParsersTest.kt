/*
 * Checks what ImportJob.from and ContactPage.from make of JSON nulls and absent keys: missing
 * header row and dedup mode default to 1 and "update", optional values stay null, and a null
 * contact name or data value becomes an empty string.
 */
package hu.elreno.app.contacts

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsers' defaults the screens rely on: a JSON null or an absent key never shows as "null". */
@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    @Test
    fun importJobDefaults() {
        // The JSON holds only sheet and preview, so every other value checked below comes from a
        // parser default.
        val job = ImportJob.from(JSONObject("""{"sheet":null,"preview":[{"row_no":2,"phone":null,"name":"A","error":null}]}"""))
        assertEquals(1, job.headerRow)
        assertEquals("update", job.dedupMode)
        assertNull(job.sheet)
        assertNull(job.rowEstimate)
        assertNull(job.listId)
        val row = job.preview.single()
        assertNull(row.phone)
        assertNull(row.error)
        assertEquals("A", row.name)
    }

    @Test
    fun contactPageDefaults() {
        // Neither a suppressed total nor a next cursor is in the JSON, so both must parse to null.
        val page = ContactPage.from(JSONObject("""{"data":[{"id":1,"name":null,"phone":"+36301234567","data":{"x":null}}],"total":1}"""))
        val c = page.data.single()
        assertEquals("", c.name)
        assertEquals("", c.data["x"])
        assertNull(page.suppressedTotal)
        assertNull(page.nextCursor)
    }
}
