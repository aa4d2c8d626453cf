package hu.elreno.app.ui.contacts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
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
import hu.elreno.app.contacts.FieldType
import hu.elreno.app.contacts.ImportJob
import hu.elreno.app.contacts.ImportMap
import hu.elreno.app.ui.SimplePicker
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.statusError

@Composable
private fun MappingRow(
    job: ImportJob,
    col: Int,
    header: String,
    samples: List<String>,
    error: String?,
    onPick: (ImportMap) -> Unit,
) {
    // A column with no mapping entry is treated as skipped.
    val map = job.mapping.firstOrNull { it.col == col } ?: ImportMap(col, "skip")
    val nameLabel = stringResource(R.string.field_name)
    val phoneLabel = stringResource(R.string.import_target_phone)
    val skipLabel = stringResource(R.string.import_target_skip)
    // One label per FieldType in entries order, looked up by index i below.
    val newLabels = FieldType.entries.map { stringResource(typeLabel(it)) }

    // Order is name, phone, existing fields, one new-field target per FieldType, then skip. The
    // picker reports an index into this list, so each label must stay paired with its own
    // ImportMap.
    val options = buildList<Pair<String, ImportMap>> {              // célok listája
        add(nameLabel to ImportMap(col, "name"))
        add(phoneLabel to ImportMap(col, "phone"))
        job.fields.forEach { add(it.label to ImportMap(col, "field", key = it.key)) }
        FieldType.entries.forEachIndexed { i, t ->
            add(stringResource(R.string.import_target_new, newLabels[i]) to
                ImportMap(col, "new_field", label = header, type = t))
        }
        add(skipLabel to ImportMap(col, "skip"))
    }
    val current = when (map.target) {
        "name" -> nameLabel
        "phone" -> phoneLabel
        "field" -> job.fields.firstOrNull { it.key == map.key }?.label ?: map.key.orEmpty()
        "new_field" -> stringResource(R.string.import_target_new,
            stringResource(typeLabel(map.type ?: FieldType.TEXT)))
        else -> skipLabel
    }

    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(header, color = brandDark, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (samples.isNotEmpty()) {
                    // Only the first two sample values are previewed.
                    Text(samples.take(2).joinToString(" · "), color = brandMuted, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null,
                tint = brandMuted, modifier = Modifier.padding(horizontal = 6.dp).size(18.dp))
            SimplePicker(current, options.map { it.first }, isPlaceholder = map.target == "skip",
                onSelect = { onPick(options[it].second) })
        }
        if (error != null) {
            Text(error, color = statusError, fontSize = 12.sp)
        }
    }
}
