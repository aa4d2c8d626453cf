package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.statusError
import java.util.Locale
import kotlin.math.floor

/**
 * Fixed Hungarian locale, so separators do not follow the device locale.
 */
private val HU = Locale.forLanguageTag("hu-HU")

@Composable
private fun Warn(text: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(statusError.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Null description, because the text beside it carries the message.
        Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = statusError)
        Text(text, color = brandDark, fontSize = 14.sp)
    }
}

@Composable
private fun TimingOption(
    selected: Boolean,
    title: String,
    sub: String?,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(
                if (selected) 2.dp else 1.5.dp,
                if (selected) brandPrimary else brandMuted.copy(alpha = 0.2f),
                RoundedCornerShape(16.dp),
            )
            .background(Color.White, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio and the whole row share onClick, so tapping either selects this option.
        RadioButton(selected, onClick)
        Column {
            Text(title, color = brandDark, fontWeight = FontWeight.SemiBold)
            if (sub != null) Text(sub, color = brandMuted, fontSize = 13.sp)
        }
    }
}

/**
 * Matching is on exact reason strings, and any unrecognised code falls back to the generic label.
 */
@Composable
private fun skipLabel(reason: String): String = when (reason) {
    "invalid_number" -> stringResource(R.string.skip_invalid_number)
    "suppressed" -> stringResource(R.string.skip_suppressed)
    "duplicate" -> stringResource(R.string.skip_duplicate)
    "too_long" -> stringResource(R.string.skip_too_long)
    "incomplete" -> stringResource(R.string.skip_incomplete)
    "no_number" -> stringResource(R.string.skip_no_number)
    else -> stringResource(R.string.skip_other)
}

// Whole amounts are shown as counts; fractional ones with one decimal, with the
// no-break space grouping separator turned into a plain space.
fun fmtCredits(v: Double): String =
    if (v == floor(v)) fmtCount(v.toInt()) else "%,.1f".format(HU, v).replace('\u00A0', ' ')
