package hu.elreno.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.contacts.ImportJob
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.statusOk
import java.util.Locale

// Detected file summary: extension badge, file name and a meta line.
@Composable
private fun FileCardContent(job: ImportJob) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(44.dp).background(statusOk.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Has no dot gives an empty badge. take(4) caps the badge at four letters, such as
            // "XLSX".
            val tag = job.fileName.substringAfterLast('.', "").uppercase().take(4)
            Text(tag, color = statusOk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(job.fileName, color = brandDark, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null sheet or row estimate is dropped, so no empty field or doubled separator
            // appears.
            val meta = listOfNotNull(
                fmtSize(job.fileSize),
                job.sheet,
                stringResource(R.string.import_header_short, stringResource(R.string.import_header_row_n, job.headerRow)),
                job.rowEstimate?.let { stringResource(R.string.import_rows, fmtCount(it)) },
            ).joinToString(" · ")
            Text(meta, color = brandMuted, fontSize = 13.sp)
        }
    }
}

/**
 * Returns null for a zero or negative size, so listOfNotNull leaves it out of the meta line. The
 * MB branch formats with the hu-HU locale, which uses a decimal comma: 1572864 bytes gives "1,5
 * MB".
 */
private fun fmtSize(b: Long): String? = when {
    b <= 0L -> null
    // Rounds up to whole KB, so any positive size shows at least 1 KB: 1 byte gives "1 KB", and
    // 1500 bytes gives "2 KB".
    b < 1024 * 1024 -> "${(b + 1023) / 1024} KB"
    else -> "%.1f MB".format(Locale.forLanguageTag("hu-HU"), b / (1024.0 * 1024.0))
}
