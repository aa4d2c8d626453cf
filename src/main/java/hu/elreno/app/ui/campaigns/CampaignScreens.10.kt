package hu.elreno.app.ui.campaigns

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import hu.elreno.app.R
import hu.elreno.app.contacts.Contact
import java.time.LocalDate
import java.time.LocalTime

// Maps the reason an account is blocked to its title and text resources; unknown or missing
// reasons fall back to the credit texts.
private fun blockedTitle(reason: String?) = when (reason) {
    "trial_ended" -> R.string.blocked_trial_title
    "payment_failed" -> R.string.blocked_payment_title
    "subscription" -> R.string.blocked_subscription_title
    else -> R.string.blocked_credit_title
}

/**
 * Must list the same reason strings as blockedTitle, otherwise one reason could pair its own title
 * with the credit text.
 */
private fun blockedText(reason: String?) = when (reason) {
    "trial_ended" -> R.string.blocked_trial_text
    "payment_failed" -> R.string.blocked_payment_text
    "subscription" -> R.string.blocked_subscription_text
    else -> R.string.blocked_credit_text
}

// State-update helpers used by the campaign edit and preview screens.
private fun setAudience(state: MutableState<Audience>, audience: Audience) { state.value = audience }
private fun setText(state: MutableState<String>, text: String) { state.value = text }
private fun setFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
private fun setContact(state: MutableState<Contact?>, contact: Contact?) { state.value = contact }
private fun setVariables(state: MutableState<Map<String, String>>, map: Map<String, String>) { state.value = map }
/**
 * Writes intValue, so the index is stored as a primitive Int without boxing.
 */
private fun setIndex(state: MutableIntState, index: Int) { state.intValue = index }
/**
 * Passing null clears the date, since the state holds a nullable LocalDate.
 */
private fun setDate(state: MutableState<LocalDate?>, date: LocalDate?) { state.value = date }
private fun setTime(state: MutableState<LocalTime>, time: LocalTime) { state.value = time }
/**
 * These three share one body; only the name tells which field a caller updates.
 */
private fun setFirstText(state: MutableState<String>, text: String) { state.value = text }
private fun setSecondText(state: MutableState<String>, text: String) { state.value = text }
private fun setThirdText(state: MutableState<String>, text: String) { state.value = text }
