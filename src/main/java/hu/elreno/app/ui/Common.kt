/*
 * Shared Compose pieces for the app's screens: a header row, a card, a gradient button, a note, an
 * avatar badge, dialogs and a drop-down picker, all coloured from the brand theme values. Only
 * TextPrompt and SimplePicker hold local state; the rest draw their arguments and report taps
 * through callbacks. The dialogs close only when the caller stops composing them. Plain functions
 * format counts and group or mask phone numbers through one shared helper.
 */
package hu.elreno.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.elreno.app.R
import hu.elreno.app.ui.theme.brandDark
import hu.elreno.app.ui.theme.brandGradient
import hu.elreno.app.ui.theme.brandMuted
import hu.elreno.app.ui.theme.brandPrimary
import hu.elreno.app.ui.theme.brandSecondary
import java.util.Locale

/**
 * Screen header. With [onBack] null no navigation icon is shown; [back] picks the arrow over the
 * close (X) icon.
 */
@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)?,
    back: Boolean = false,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = { CommonLabels.noActions() },
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onBack leaves out the icon button rather than showing a disabled one.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                // The back or close text matches the icon, so screen readers announce the button's
                // action.
                Icon(
                    if (back) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Close,
                    stringResource(if (back) R.string.back else R.string.close),
                    tint = brandDark,
                )
            }
        } else {
            // Keeps the title off the edge when no icon comes before it.
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1 gives the title all the leftover width, so the actions stay at the right end
        // and a long title ellipsizes instead of pushing them out.
        Column(Modifier.weight(1f)) {
            Text(
                title, color = brandDark, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The subtitle line is composed only when one is given.
            subtitle?.let { Text(it, color = brandMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        actions()
    }
}

/** White rounded card; its content stacks vertically. */
@Composable
fun WhiteBox(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so any padding it adds lies outside the card; clip comes
    // before background so the white fill gets rounded corners.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White),
        content = content,
    )
}

/** Full-width main action filled with the brand gradient; faded while disabled. */
@Composable
fun GradientButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip before background and clickable keeps both the gradient and the ripple inside the
    // rounded shape. Alpha before background fades the gradient to 45% when disabled, and
    // clickable then ignores taps.
    Box(
        modifier.fillMaxWidth().height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .alpha(if (enabled) 1f else 0.45f)
            .background(brandGradient)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/** Icon button for a header's actions. */
@Composable
fun IconAction(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription, tint = brandDark)
    }
}

/** Tinted note with an info icon. */
@Composable
fun InfoBox(text: String) {
    // Padding follows background, so it sits inside the 8% tinted area.
    Row(
        Modifier.fillMaxWidth()
            .background(brandSecondary.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Top alignment keeps the icon beside the first line when the text wraps.
        Icon(Icons.Filled.Info, null, Modifier.size(18.dp), tint = brandSecondary)
        Text(text, color = brandDark, fontSize = 14.sp)
    }
}

/** Round badge with the name's initials; a person icon when the name is blank. */
@Composable
fun Avatar(name: String, phone: String, size: Dp = 44.dp) {
    // The tint follows the number, so one contact always gets the same colour.
    val tint = if (phone.hashCode() % 2 == 0) brandPrimary else brandSecondary
    // Example: "  Anna  Kovács Béla" gives "AK". A blank name splits to one empty string, which
    // the filter drops, leaving no initials.
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        .take(2).joinToString("") { it.take(1).uppercase() }
    Box(
        Modifier.size(size).background(tint.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (initials.isEmpty()) {
            // The fallback icon is half the badge size.
            Icon(Icons.Filled.Person, null, Modifier.size(size / 2), tint = tint)
        } else {
            // The font scales with the badge: 44 dp gives 15.84 sp.
            Text(initials, color = tint, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.36f).sp)
        }
    }
}

/** Groups a Hungarian mobile or Budapest number for reading ("+36 30 123 4567"); others as given. */
fun fmtPhone(phone: String): String = group(phone.filterNot { it.isWhitespace() }) ?: phone

/** Keeps the prefix and the last two digits and masks the rest ("+36 30 ••• ••67"). */
fun maskPhone(phone: String): String {
    // Dropping whitespace first masks "+36 30 123 4567" the same as "+36301234567".
    val p = phone.filterNot { it.isWhitespace() }
    // Shorter input comes back unmasked. From 7 characters on, a head of 5 plus the 2 kept digits
    // leaves zero or more bullets.
    if (p.length < 7) return p
    val head = when {
        // This case must come before the +36 case, since "+361…" also starts with "+36".
        p.startsWith("+361") && p.length == 11 -> 4
        p.startsWith("+36") -> 5
        p.startsWith("+") -> 4
        else -> 3
    }
    // Example: "+36301234567" keeps "+3630", adds 12 − 5 − 2 = 5 bullets and "67", then groups to
    // "+36 30 ••• ••67".
    val masked = p.take(head) + "•".repeat(p.length - head - 2) + p.takeLast(2)
    // Masking leaves the length unchanged, so Hungarian numbers still group; others come back
    // ungrouped.
    return group(masked) ?: masked
}

/**
 * Groups by prefix and length only and never checks for digits, which lets masked bullets through;
 * any other shape gives null.
 */
private fun group(p: String): String? = when {
    // "+3611234567" gives "+36 1 123 4567".
    p.startsWith("+361") && p.length == 11 -> "+36 1 ${p.substring(4, 7)} ${p.substring(7)}"
    // "+36301234567" gives "+36 30 123 4567".
    p.startsWith("+36") && p.length == 12 -> "+36 ${p.substring(3, 5)} ${p.substring(5, 8)} ${p.substring(8)}"
    else -> null
}

/** Hungarian grouping with a plain space: 1250 → "1 250". */
fun fmtCount(n: Int): String = String.format(Locale.US, "%,d", n).replace(',', ' ')

/** Yes/cancel dialog. */
@Composable
fun Confirm(title: String, text: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Outside taps, back and Cancel all call onDismiss; neither callback closes the dialog by
    // itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss, content = CommonLabels.confirmCancelLabel) },
    )
}

/** One-line text dialog; the trimmed text is handed over, and a blank one cannot be confirmed. */
@Composable
fun TextPrompt(
    title: String,
    label: String,
    initial: String = "",
    confirm: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The remember has no key, so initial seeds the field on the first composition only; a later
    // initial does not reset typed text.
    var value by remember { mutableStateOf(initial) }
    // Confirm stays disabled while the text is blank; "  Anna " is handed over as "Anna".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { Text(label) },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(value.trim()) }, enabled = value.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = CommonLabels.promptCancelLabel) },
    )
}

/** Small muted heading above a card. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text, color = brandMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
}

/** Drop-down chooser showing [current]; [isPlaceholder] mutes it as an unset choice. */
@Composable
fun SimplePicker(
    current: String,
    options: List<String>,
    modifier: Modifier = Modifier,
    isPlaceholder: Boolean = false,
    onSelect: (Int) -> Unit,
) {
    // The open state is local, so only the chosen index reaches the caller.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the menu to the button.
    Box(modifier) {
        TextButton(
            onClick = { open = true },
            Modifier.background(brandPrimary.copy(alpha = 0.05f), RoundedCornerShape(12.dp)),
        ) {
            // One line with an ellipsis keeps a long choice from widening the picker.
            Text(
                current, color = if (isPlaceholder) brandMuted else brandDark,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.Filled.ArrowDropDown, null, tint = brandMuted)
        }
        // Outside taps close the menu without calling onSelect.
        DropdownMenu(open, { open = false }) {
            // onSelect gets the index into options after the menu is set to close.
            options.forEachIndexed { i, o ->
                DropdownMenuItem(text = { Text(o) }, onClick = { open = false; onSelect(i) })
            }
        }
    }
}
