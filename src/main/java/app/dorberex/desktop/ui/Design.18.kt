/*
 * Small private Compose controls that share the C, R and T styling values: an icon button with a
 * tooltip, chips, a section title and a segmented picker. Chip and ToggleChip both draw their
 * frame through chipFrame(on). Chip puts an IconBtn inside itself as its clear button. None of
 * these controls keep their own on or selected state: the caller passes it in and changes it from
 * the callbacks.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorberex.desktop.C

/** Icon button with a tooltip and an optional keyboard `shortcut` shown in the tooltip. */
@Composable
private fun IconBtn(icon: ImageVector, label: String, onClick: () -> Unit, shortcut: String? = null,
    tint: Color = C.textMuted, size: Dp = R.iconBtn, enabled: Boolean = true) {
    // Chooses the three Tip arguments. When enabled the result is (label, shortcut, null). When
    // disabled with no shortcut it is (label, null, "disabled"). When disabled with shortcut
    // "Ctrl+K" it is (label, "disabled", "disabled · Ctrl+K").
    val lines = if (enabled) Triple(label, shortcut, null)
        else if (shortcut.isNullOrEmpty()) Triple(label, null, "disabled") else Triple(label, "disabled", "disabled · $shortcut")
    Tip(lines.first, lines.second, lines.third) {
        // remember keeps one interaction source across recompositions. Both hoverable and
        // clickable use it, so the hover state stays consistent between them.
        val inter = remember { MutableInteractionSource() }
        val hov by inter.collectIsHoveredAsState()
        // clickable has indication = null, so the hover background is the only visual feedback.
        // That background shows only when the button is both hovered and enabled. When disabled,
        // clicks are blocked and the icon tint falls back to C.textDim.
        Box(
            Modifier.size(size).pointerHoverIcon(PointerIcon.Hand)
                .clip(R.sm).hoverable(inter)
                .background(if (hov && enabled) C.hover else Color.Transparent)
                .clickable(inter, indication = null, enabled = enabled, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, label, Modifier.size(14.dp), tint = if (enabled) tint else C.textDim) }
    }
}

/** A chip: accent-tinted when active, neutral otherwise; optional leading icon and an inner clear ×. */
@Composable
private fun Chip(text: String, on: Boolean, onClick: () -> Unit, onClear: (() -> Unit)? = null,
    icon: ImageVector? = null, modifier: Modifier = Modifier) {
    // The end padding drops from 7dp to 4dp only when a clear button is present.
    Row(
        modifier.pointerHoverIcon(PointerIcon.Hand).chipFrame(on).clickable(onClick = onClick)
            .padding(start = 7.dp, end = if (onClear != null) 4.dp else 7.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(11.dp), tint = if (on) C.accent else C.textMuted)
        Text(text, style = T.caption.copy(color = if (on) C.accent else C.textMuted))
        // The clear button has its own clickable nested inside the row's clickable. A press on the
        // × goes to onClear, and Compose does not pass it on to the chip's onClick.
        if (onClear != null) IconBtn(Icons.Filled.Close, "Clear", onClear,
            size = 15.dp, tint = C.textDim)
    }
}

/** Section divider: small uppercase dim title plus an optional count, optionally marked as an a11y heading. */
@Composable
private fun SectionTitle(text: String, count: Int? = null, color: Color = C.textDim,
    modifier: Modifier = Modifier, upper: Boolean = true) {
    // With text "Files", count 3 and upper true, this shows "FILES  3", with two spaces before the
    // count. With a null count it shows just "FILES". Heading semantics are added only when
    // R.a11yOn is true.
    Text(
        if (count != null) "${if (upper) text.uppercase() else text}  $count" else if (upper) text.uppercase() else text,
        modifier = modifier.then(if (R.a11yOn) Modifier.semantics { heading() } else Modifier),
        style = T.caption.copy(color = color.copy(alpha = .75f), letterSpacing = .8.sp, fontWeight = FontWeight.Bold),
    )
}

/** A compact segmented "mode" picker — the active option is accented; [disabled] names are greyed
 *  and not clickable. */
@Composable
private fun Segmented(options: List<String>, selected: String, onSelect: (String) -> Unit,
    disabled: Set<String> = emptySet(),
) {
    Row(
        Modifier.clip(R.md).background(C.field).border(1.dp, C.border, R.md).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each option is compared to selected by string equality. If selected matches no option,
        // nothing is highlighted. If an option is both disabled and selected, it still gets the
        // accent background and color, because the on check comes first. Its clickable stays
        // disabled, though.
        options.forEach { o ->
            val off = o in disabled; val on = o == selected
            Text(o, modifier = Modifier.pointerHoverIcon(if (off) PointerIcon.Default else PointerIcon.Hand)
                .clip(R.sm)
                .background(if (on) C.active else Color.Transparent)
                .clickable(enabled = !off) { onSelect(o) }
                .padding(horizontal = 7.dp, vertical = 2.dp),
                style = T.caption.copy(color = if (on) C.accent else if (off) C.textDim
                    else C.textMuted, fontWeight = FontWeight.Medium),
            )
        }
    }
}

/** An on/off pill toggle — the ON label reads accent, the OFF one dim; otherwise like [Chip]. */
@Composable
private fun ToggleChip(text: String, on: Boolean, onClick: () -> Unit) {
    // Clicking does not flip the toggle by itself. The caller's onClick must change the on value
    // for the label to switch between accent and dim.
    Text(text, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).chipFrame(on).clickable(onClick = onClick)
        .padding(horizontal = 7.dp, vertical = 2.dp),
        style = T.caption.copy(color = if (on) C.accent else C.textDim),
    )
}
