package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandSecondary
import hu.elreno.app.ui.theme.statusError
import hu.elreno.app.ui.theme.statusOk
import hu.elreno.app.ui.theme.statusWarn
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Regex

private val BUDAPEST = ZoneId.of("Europe/Budapest")
private val HU = java.util.Locale("hu", "HU")

/**
 * Small tinted label for a campaign status; unknown statuses are shown as draft.
 */
@Composable
private fun StatusChip(s: String) {
    val (labelRes, color) = when (s) {
        "running" -> R.string.cstatus_running to statusWarn
        "scheduled" -> R.string.cstatus_scheduled to brandSecondary
        "draft" -> R.string.cstatus_draft to brandMuted
        "done" -> R.string.cstatus_done to statusOk
        "cancelled" -> R.string.cstatus_cancelled to statusError
        else -> R.string.cstatus_draft to brandMuted
    }
    Text(
        text = stringResource(labelRes),
        modifier = Modifier
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Send time to show: scheduled campaigns prefer the planned run time, others the start time. */
private fun fmtWhen(c: Campaign): String? {
    // Either field may be missing; the other serves as fallback, and null results only when both
    // are absent.
    val raw = when (c.status) {
        "scheduled" -> c.sendAt ?: c.startedAt
        else -> c.startedAt ?: c.sendAt
    } ?: return null
    // An unparseable value hides the time instead of failing.
    val local = parseServerTime(raw) ?: return null
    return local.format(java.time.format.DateTimeFormatter.ofPattern("MMM d. HH:mm", HU))
}

/**
 * Parses the server's "yyyy-MM-dd HH:mm:ss+HH" timestamp. The bare hour offset is
 * expanded to "+HH:00" so it can be parsed, and the instant is converted to Budapest
 * local time. Returns null if the value cannot be parsed.
 */
fun parseServerTime(s: String): LocalDateTime? = try {
    // A two-digit trailing offset such as "+02" becomes "+02:00", which OffsetDateTime requires;
    // offsets that already carry minutes, or "Z", do not match and pass through unchanged.
    val norm = s.replace(' ', 'T').replace(Regex("([+-]\\d{2})$"), "$1:00")
    // Converting by instant applies the Budapest offset in force at that moment, summer or winter,
    // before the zone is dropped.
    OffsetDateTime.parse(norm).atZoneSameInstant(BUDAPEST).toLocalDateTime()
} catch (_: Exception) { null }
