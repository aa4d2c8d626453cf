/*
 * Turns the server's JSON description of a spreadsheet import job into an immutable snapshot. The
 * companion's from reads the nested objects (file, list, stats) and the arrays (sheets, columns,
 * mapping, fields, preview) through small helpers that tolerate absent keys, so missing data
 * becomes zero, empty or null values. Columns, fields and preview rows are built inline, while
 * each mapping entry goes to ImportMap.from. Field entries get 0 for both numeric constructor
 * arguments; only key, label and type come from the JSON.
 */
package hu.elreno.app.contacts

import org.json.JSONArray
import org.json.JSONObject

/**
 * Egy import-munka pillanatképe a szerver-JSON-ból. A `mapping_errors` mező mezőkulcs→hiba mappa.
 */
data class ImportJob(
    val id: Long,
    val status: String,
    val fileName: String,
    val fileSize: Long,
    val sheets: List<Pair<String, Int>>,
    val sheet: String?,
    val headerRow: Int,
    val rowEstimate: Int?,
    val listId: Long?,
    val listName: String?,
    val newListName: String?,
    val dedupMode: String,
    val columns: List<ImportColumn>,
    val mapping: List<ImportMap>,
    val fields: List<Field>,
    val preview: List<ImportPreviewRow>,
    val stats: Map<String, Int>?,
    val errorCount: Int,
    val errorMessage: String?,
    val running: Boolean,
    val consentText: String,
    /** Mezőkulcs → hibaüzenet. Üres, ha nincs hibamező. */
    val mappingErrors: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * Returns the objects of the array under k in order; a missing key gives an empty list.
         */
        private fun fromArr(o: JSONObject, k: String): List<JSONObject> {
            val a = o.optJSONArray(k) ?: JSONArray()
            // mapNotNull drops elements that are not JSON objects, so an array like [{…}, 5]
            // yields a single-element list.
            return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }

        /**
         * Copies every key of o as a string; a null object gives an empty map.
         */
        private fun fromStrMap(o: JSONObject?): Map<String, String> {
            if (o == null) return emptyMap()
            // LinkedHashMap keeps the keys in the order o.keys() returns them.
            val m = LinkedHashMap<String, String>()
            // optString turns non-string values into their text, so a number 3 is stored as "3".
            for (key in o.keys()) m[key] = o.optString(key)
            return m
        }

        /** Absent, JSON null (which optString would give as "null") and empty all become null. */
        private fun fromStr(o: JSONObject, k: String): String? =
            if (o.isNull(k)) null else o.optString(k).ifEmpty { null }

        /** Import-munka felépítése a szerver válasz-JSON-jából. */
        fun from(o: JSONObject): ImportJob {
            // A missing file object is replaced by an empty one, so fileName and fileSize fall
            // back to "" and 0 without null checks.
            val f = o.optJSONObject("file") ?: JSONObject()
            // There is no such fallback here: when list is absent, listId and listName are both
            // null.
            val l = o.optJSONObject("list")
            // stats stays null when absent; otherwise each key maps to its int value, e.g.
            // {"ok":3} becomes ok→3.
            val st = o.optJSONObject("stats")
            // Absent keys fall back to the opt defaults: id 0, header_row 1 and dedup_mode
            // "update". rowEstimate is null when the key is absent or JSON null. new_list_name and
            // error_message become null when absent, JSON null or empty. So do sheet and the
            // preview strings.
            return ImportJob(
                id = o.optLong("id"),
                status = o.optString("status"),
                fileName = f.optString("name"),
                fileSize = f.optLong("size"),
                sheets = fromArr(o, "sheets").map { it.optString("name") to it.optInt("rows") },
                sheet = fromStr(o, "sheet"),
                headerRow = o.optInt("header_row", 1),
                rowEstimate = if (o.isNull("row_count_estimate")) null else o.optInt("row_count_estimate"),
                listId = l?.optLong("id"),
                listName = l?.optString("name"),
                newListName = o.optString("new_list_name").ifEmpty { null }.takeIf { o.isNull("new_list_name").not() },
                dedupMode = o.optString("dedup_mode", "update"),
                columns = fromArr(o, "columns").map { c ->
                    val s = c.optJSONArray("samples") ?: JSONArray()
                    // A column with no samples array gets an empty sample list.
                    ImportColumn(c.optInt("col"), c.optString("letter"), c.optString("header"),
                        (0 until s.length()).map { s.optString(it) })
                },
                mapping = fromArr(o, "mapping").map { ImportMap.from(it) },
                fields = fromArr(o, "fields").map { fl ->
                    Field(0, fl.optString("key"), fl.optString("label"),
                        FieldType.of(fl.optString("type")), 0)
                },
                preview = fromArr(o, "preview").map { p ->
                    ImportPreviewRow(
                        p.optInt("row_no"), fromStr(p, "phone"),
                        fromStr(p, "name"),
                        fromStrMap(p.optJSONObject("data")), fromStrMap(p.optJSONObject("dropped")),
                        fromStr(p, "error"))
                },
                stats = st?.let { s -> s.keys().asSequence().associateWith { s.optInt(it) } },
                errorCount = o.optInt("error_count"),
                errorMessage = if (o.isNull("error_message")) null else o.optString("error_message").ifEmpty { null },
                running = o.optBoolean("running"),
                consentText = o.optString("consent_text"),
                mappingErrors = fromStrMap(o.optJSONObject("mapping_errors")),
            )
        }
    }
}
