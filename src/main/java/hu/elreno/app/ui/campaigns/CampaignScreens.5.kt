package hu.elreno.app.ui.campaigns

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import hu.elreno.app.campaigns.Campaign
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.contacts.Contact
import hu.elreno.app.contacts.ContactsModel
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val BUDAPEST = ZoneId.of("Europe/Budapest")

private fun readAudience(state: MutableState<Audience?>): Audience? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readEditorValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun readContact(state: MutableState<Contact?>): Contact? = state.value

private fun readFieldErrors(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/** Beszúrja a szöveget a kurzorhoz (vagy a kijelölés fölé). */
private fun insertAtSelection(
    text: String,
    state: MutableState<TextFieldValue>,
) {
    val field = readEditorValue(state)
    val selection = field.selection
    // min and max keep the split in order even when the selection was made backwards. For example,
    // "abcd" with 1..3 selected and "X" inserted gives "aXd".
    val before = field.text.substring(0, selection.min)
    val after = field.text.substring(selection.max)
    val newText = before + text + after
    // The caret collapses to just after the inserted text, at 2 in the example above.
    setEditorValue(
        state,
        TextFieldValue(text = newText, selection = TextRange(selection.min + text.length)),
    )
}

private fun saveCampaign(
    campaignsModel: CampaignsModel,
    existing: Campaign?,
    audience: MutableState<Audience?>,
    fieldErrors: MutableState<Map<String, String>>,
    name: MutableState<String>,
    template: MutableState<TextFieldValue>,
) {
    // Without a chosen audience nothing is saved, and earlier field errors stay on screen.
    val target = readAudience(audience) ?: return
    setFieldErrors(fieldErrors, emptyMap())
    campaignsModel.saveAndPreview(
        existingId = existing?.id,
        name = readText(name).trim(),
        audienceListId = target.listId,
        audienceSegmentId = target.segmentId,
        template = readEditorValue(template).text.trim(),
    ) { err ->
        val isFieldError = err.http == 422 || err.code == "not_editable"
        if (isFieldError) {
            // With no per-field details, the message, or else the code, goes under "template".
            setFieldErrors(
                fieldErrors,
                err.fields.ifEmpty { mapOf("template" to (err.message ?: err.code)) },
            )
        }
        isFieldError
    }
}

private fun launchPreview(
    contactsModel: ContactsModel,
    previewRequested: MutableState<Boolean>,
    existing: Campaign?,
    campaignsModel: CampaignsModel,
) {
    // The flag is cleared before the preview call, so it is false even if that call throws.
    writeFlag(previewRequested, false)
    contactsModel.run {
        campaignsModel.preview(existing?.id, contactsModel)
    }
}

/**
 * Uses Budapest wall-clock time at minute precision, whatever the device zone.
 */
private fun defaultName(): String =
    "KörSMS " + LocalDateTime.now(BUDAPEST).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
