package hu.elreno.app.ui.campaigns

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.campaigns.CampaignDraft
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.campaigns.SmsText
import hu.elreno.app.campaigns.renderTemplate
import hu.elreno.app.contacts.Contact
import hu.elreno.app.ui.Confirm
import hu.elreno.app.ui.GradientButton
import hu.elreno.app.ui.InfoBox
import hu.elreno.app.ui.SectionLabel
import hu.elreno.app.ui.SimplePicker
import hu.elreno.app.ui.TopBar
import hu.elreno.app.ui.WhiteBox
import hu.elreno.app.ui.fmtCount
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.brandSecondary

@Composable
fun CampaignEditScreen(model: CampaignsModel, editId: Long?) {
    val c = model.c
    // Only treated as an edit when model.current matches editId; otherwise the screen creates a
    // new campaign.
    val existing = model.current?.takeIf { editId != null && it.id == editId }

    // The edit screen needs the client's lists + segments
    LaunchedEffect(Unit) {
        // Lists already loaded are reused; only a null value triggers a load.
        if (c.lists == null) c.loadLists()
    }
    // audiences = lists + their segments, flattened
    val audiences = c.lists.orEmpty().flatMap { l ->
        listOf(Audience(l.id, null, l.name, l.contactCount)) +
            c.segments[l.id].orEmpty().map {
                // A segment with no loaded count shows its label without the " · n" suffix.
                Audience(l.id, it.id, "${it.name} (${l.name})", c.segmentCounts[it.id])
            }
    }
    // Keyed on audiences.size so the choice is recomputed once lists or segments arrive. It
    // prefers the audience with the edited campaign's list and segment, else the first one. A
    // change that keeps the size keeps the current pick.
    var aud by remember(audiences.size) {
        mutableStateOf(
            audiences.firstOrNull {
                existing != null && it.listId == existing.listId && it.segmentId == existing.segmentId
            } ?: audiences.firstOrNull()
        )
    }
    // Seeded once from the existing campaign; later changes to existing do not reset the typed
    // name or template.
    var name by remember { mutableStateOf(existing?.name ?: defaultName()) }
    var template by remember { mutableStateOf(TextFieldValue(existing?.template ?: "")) }
    var sample by remember { mutableStateOf<Contact?>(null) }
    var errors by remember { mutableStateOf(emptyMap<String, String>()) }
    var showDelete by remember { mutableStateOf(false) }

    // Fields and the preview sample are both keyed on this list, so switching audience reloads
    // them.
    val listId = aud?.listId
    // Ensure fields for the selected list (for the inserter + preview)
    LaunchedEffect(listId) { listId?.let { c.loadFields(it) } }
    // Sample for the preview
    LaunchedEffect(aud) {
        val a = aud ?: return@LaunchedEffect
        // Any failure leaves the sample null, so the preview still renders without contact values.
        // The fetch reruns whenever the audience changes.
        sample = try {
            c.api.contacts(a.listId, null, a.segmentId, null, 1).data.firstOrNull()
        } catch (e: Exception) { null }
    }

    // Stays empty until loadFields for the selected list has filled c.fields, so only the built-in
    // tags appear until then.
    val fields = listId?.let { c.fields[it] }.orEmpty()
    // Length and part counts are taken from the rendered preview, not the raw template, so
    // substituted values count toward the SMS size.
    val previewText = renderTemplate(template.text, sample, fields)
    val enc = SmsText.analyze(previewText)

    Column(Modifier.fillMaxSize()) {
        TopBar(
            title = stringResource(if (existing == null) R.string.campaign_new else R.string.campaign_edit),
            onBack = { model.pop() },
            true,
            trailing = {
                if (existing != null) {
                    // The delete action is offered only when editing.
                    TextButton(onClick = { showDelete = true }) {
                        Icon(Icons.Default.Delete, stringResource(R.string.delete))
                    }
                }
            }
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionLabel(stringResource(R.string.campaign_recipients))
            WhiteBox {
                Box(Modifier.padding(10.dp)) {
                    // With no lists there is nothing to pick, so the button stays disabled because
                    // aud is null.
                    if (audiences.isEmpty()) {
                        Text(
                            stringResource(R.string.campaign_no_lists),
                            color = brandMuted
                        )
                    } else {
                        SimplePicker(
                            aud?.let {
                                // Built the same way as the option labels below, so the shown
                                // value matches one option. The picked index maps back into
                                // audiences because both share the same order.
                                it.label + (it.count?.let { n -> " · " + fmtCount(n) } ?: "")
                            } ?: "",
                            audiences.map {
                                it.label + (it.count?.let { n -> " · " + fmtCount(n) } ?: "")
                            }
                        ) { aud = audiences[it] }
                    }
                }
            }

            SectionLabel(stringResource(R.string.campaign_message))
            OutlinedTextField(
                value = template,
                onValueChange = { template = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                placeholder = { Text(stringResource(R.string.campaign_template_hint)) },
                isError = errors.containsKey("template"),
                supportingText = errors["template"]?.let { { Text(it) } }
            )
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    stringResource(
                        if (enc.gsm7) R.string.campaign_len_gsm else R.string.campaign_len_ucs,
                        enc.units
                    ),
                    Modifier.weight(1f),
                    color = brandMuted, fontSize = 13.sp
                )
                Text(
                    stringResource(R.string.campaign_parts, enc.parts),
                    color = brandDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }

            // Field inserter
            SectionLabel(stringResource(R.string.campaign_insert_field))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                (listOf(
                    stringResource(R.string.field_name),
                    stringResource(R.string.field_phone)
                ) + fields.map { it.label }).forEach { tag ->
                    val token = "{{$tag}}"
                    Text(
                        token,
                        modifier = Modifier
                            .background(brandSecondary.copy(0.08f), RoundedCornerShape(10.dp))
                            .clickable {
                                val t = template.text
                                // Inserts at the selection start and leaves any selected text in
                                // place. The clamp keeps substring in range. Example: text "Hi !"
                                // with the cursor at 3 and token "{{x}}" gives "Hi {{x}}!" with
                                // the cursor at 8.
                                val pos = template.selection.start.coerceIn(0, t.length)
                                template = TextFieldValue(
                                    t.substring(0, pos) + token + t.substring(pos),
                                    TextRange(pos + token.length)
                                )
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = brandPrimary, fontSize = 14.sp
                    )
                }
            }

            InfoBox(stringResource(R.string.campaign_parts_note))

            // Name
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.campaign_name)) },
                isError = errors.containsKey("name"),
                supportingText = errors["name"]?.let { { Text(it) } },
                singleLine = true
            )

            GradientButton(
                text = stringResource(
                    if (model.busy) R.string.campaign_checking else R.string.campaign_preview
                ),
                enabled = !model.busy && aud != null &&
                    template.text.isNotBlank() && name.isNotBlank(),
                onClick = {
                    val a = aud
                    val draft = CampaignDraft(
                        a?.listId ?: 0L, a?.segmentId, name, template.text, true
                    )
                    // Re-validate so the inline error keys show
                    val errs = mutableMapOf<String, String>()
                    if (draft.name.isBlank()) errs["name"] = "A megnevezés kötelező."
                    if (draft.template.isBlank()) errs["template"] = "Az üzenet szövege kötelező."
                    if (draft.listId == 0L) errs["list_id"] = "Válassz címzetteket."
                    if (errs.isNotEmpty()) {
                        // Errors are keyed by field so each text field can show its own message;
                        // nothing is sent while any remain.
                        errors = errs
                        return@GradientButton
                    }
                    if (existing != null) model.update(existing, draft)
                    else model.create(draft)
                }
            )
            Spacer(Modifier.size(24.dp))
        }
    }

    // The dialog needs an existing campaign to delete, so it never shows in create mode.
    if (showDelete && existing != null) {
        Confirm(
            title = stringResource(R.string.campaign_delete),
            text = stringResource(R.string.campaign_delete_text, existing.name),
            confirmLabel = stringResource(R.string.delete),
            onDismiss = { showDelete = false },
            onConfirm = { showDelete = false; model.delete(existing) }
        )
    }
}
