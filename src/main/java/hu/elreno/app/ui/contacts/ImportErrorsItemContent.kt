/*
 * Draws one row of the import error list: the row number, the error message, then a muted line of
 * the raw values that are not blank, with a faint divider below. The row reads its error from
 * items by index, so the index must be within the list's bounds.
 */
package hu.elreno.app.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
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
import hu.elreno.app.contacts.ImportError
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.statusError

internal class ImportErrorsItemContent(private val items: List<ImportError>) {
  @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
    val e = items[index]
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(stringResource(R.string.import_row_n, e.rowNo),
          color = brandDark, fontWeight = FontWeight.SemiBold)
      // An empty detail falls back to reason, so the message line is blank only when both are
      // empty.
      Text(e.detail.ifEmpty { e.reason },
          color = statusError, fontSize = 14.sp)
      // The raw line is shown only if some value has non-blank text; raw of "" and "  " shows
      // nothing.
      if (e.raw.any { it.isNotBlank() }) {
        // Blank values are dropped before joining, so "x", "", "y" becomes "x · y", cut to two
        // lines.
        Text(e.raw.filter { it.isNotBlank() }.joinToString(" · "), color = brandMuted, fontSize = 12.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
      }
    }
    // The divider sits after the padded Column, so every row, the last included, ends with it.
    HorizontalDivider(color = brandMuted.copy(alpha = 0.12f))
  }
}
