/*
 * Checks whether Budapest local time lies inside the quiet window stored in Prefs.
 */
package hu.elreno.app.gateway

import hu.elreno.app.store.Prefs
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** Csendes órák: igaz, ha az időpont a beállított helyi (budapesti) időszakba esik. */
object QuietHours {
    private val ZONE = ZoneId.of("Europe/Budapest")

    fun active(prefs: Prefs, now: ZonedDateTime = ZonedDateTime.now(ZONE)): Boolean {
        if (!prefs.quietEnabled) return false
        // When the setting is disabled or either bound cannot be parsed, quiet hours never apply.
        val from = parse(prefs.quietFrom) ?: return false
        val to = parse(prefs.quietTo) ?: return false
        val t = now.withZoneSameInstant(ZONE).toLocalTime()
        return when {
            // Equal bounds form an empty window. Otherwise the start is inclusive and the end
            // exclusive, so 22:00-07:00 includes 06:59 but not 07:00.
            from == to -> false
            from < to -> t >= from && t < to
            else -> t >= from || t < to // átnyúlik éjfélen (pl. 22:00–07:00)
        }
    }

    private fun parse(s: String): LocalTime? = try { LocalTime.parse(s) } catch (_: Exception) { null }
}
