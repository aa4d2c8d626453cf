package hu.elreno.app.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.contacts.ImportJob
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted

@Composable
private fun RadioRow(selected: Boolean, title: String, note: String? = null, onClick: () -> Unit) {
    // The row and the button share onClick, so a tap anywhere on the row selects this option, not
    // just on the circle.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(top = 4.dp, end = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Column {
            Text(title, color = brandDark, fontWeight = FontWeight.SemiBold)
            // With a null note only the title shows, centred vertically against the button.
            if (note != null) Text(note, color = brandMuted, fontSize = 13.sp)
        }
    }
}

@Composable
private fun FileCard(job: ImportJob) {
    WhiteBox { FileCardBody(job) }
}
