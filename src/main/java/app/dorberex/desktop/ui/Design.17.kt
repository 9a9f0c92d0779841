package app.dorberex.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C
import java.awt.Toolkit

/** Button anatomy: hairline border + color fill + inset glass +
 *  physical press. No drop shadows/glows (except the fire carve). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    kind: BtnKind = BtnKind.Primary,
    size: BtnSize = BtnSize.Md,
    kbd: String? = null,
    kbdTone: KbdTone? = null,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    disabledWhy: String? = null,
    armKey: Any? = null,
) {
    // A single interaction source feeds hoverable and clickable, so the hover, press and focus
    // states all describe the same pointer.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    val focused by src.collectIsFocusedAsState()
    // Clicks before this moment only beep instead of firing onClick.
    val armedAt = remember(armKey) { System.currentTimeMillis() + 400L }
    val overlay = false

    // Sm is 30 dp tall and every other size is 34 dp. Padding and icon size follow the same split.
    val h = if (size == BtnSize.Sm) 30.dp else 34.dp
    val bg: Color
    val fg: Color
    val line: Color?
    when (kind) {
        BtnKind.Primary -> { bg = C.accentHi.copy(alpha = 0.10f); fg = C.text; line = C.accentLine }
        BtnKind.Secondary -> { bg = C.bg3; fg = C.text; line = C.lineStrong }
        BtnKind.Ghost -> { bg = Color.Transparent; fg = C.muted; line = null }
        BtnKind.Destructive -> { bg = Color.Transparent; fg = C.coralFg; line = C.coralLine }
        BtnKind.DestructiveFilled -> { bg = C.destructive; fg = C.red500; line = null }
    }

    // Kept as a lambda so the same face can be wrapped in a TooltipArea or shown bare. Clip comes
    // before background so the fill follows the R.sm corners. A hovered Destructive button gets
    // the coral fill instead of the hover layer.
    val body: @Composable () -> Unit = {
        val modifier2 = modifier.height(h).clip(R.sm).background(bg)
            .then(if (line != null) Modifier.border(1.dp, line, R.sm) else Modifier)
            .then(if (enabled && hovered && kind == BtnKind.Destructive) Modifier.background(C.coralBg) else Modifier)
            .layer(hovered = hovered && enabled && kind != BtnKind.Destructive, pressed = pressed && enabled)
            .then(if (focused && KeyboardMode.on) Modifier.focusRing() else Modifier)
            .hoverable(src, enabled)

        val onClickGuarded = remember(armedAt, onClick) {
            {
                // Remembered against armedAt, so a new armKey restarts the 400 ms window: an
                // armKey change at t=1000 makes clicks up to t=1400 beep.
                if (System.currentTimeMillis() < armedAt) Toolkit.getDefaultToolkit().beep() else onClick()
            }
        }

        val modifier3 = modifier2.clickable(
            interactionSource = src,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClickGuarded,
        ).padding(horizontal = if (size == BtnSize.Sm) 8.dp else 12.dp)

        Row(modifier3, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Ico(icon, fg, if (size == BtnSize.Sm) 13.dp else 15.dp)
            }
            // Secondary and Ghost labels use weight 500. The other kinds use 600.
            Text(
                text,
                style = (if (size == BtnSize.Sm) T.buttonSm else T.button).copy(
                    color = fg,
                    fontWeight = if (kind == BtnKind.Secondary || kind == BtnKind.Ghost) FontWeight(500) else FontWeight(600)
                ),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
            )
            // On a filled face the keycap flips to OnAccent; otherwise the
            // declared tone overrides the neutral default.
            val filled = enabled && (kind == BtnKind.Primary || kind == BtnKind.DestructiveFilled)
            if (kbd != null && !overlay) {
                // filled already requires enabled, so a disabled button always gets Muted,
                // whatever kbdTone says.
                Kbd(kbd, tone = when {
                    filled -> KbdTone.OnAccent
                    !enabled -> KbdTone.Muted
                    else -> kbdTone ?: KbdTone.Neutral
                })
            }
        }
    }

    // The tooltip appears only when the button is disabled and a reason is given. An enabled
    // button never gets one.
    if (disabledWhy != null && !enabled) {
        TooltipArea(tooltip = { Text(disabledWhy) }) { body() }
    } else {
        body()
    }
}

/** Icon-only button; the icon dims to faint when disabled. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IconBtn(
    icon: ImageVector,
    onClick: () -> Unit,
    label: String,
    enabled: Boolean = true,
    tint: Color = C.muted,
    size: Dp = 32.dp,
    modifier: Modifier = Modifier,
) {
    // The label is always shown as a tooltip because the button has no visible text.
    TooltipArea(tooltip = { Text(label) }, modifier = modifier) {
        Box(
            Modifier
                .size(size)
                .click(onClick, enabled = enabled, label = label),
            contentAlignment = Alignment.Center
        ) {
            // A disabled button ignores tint and always uses C.faint.
            val l = if (enabled) tint else C.faint
            Ico(icon, l, 16.dp)
        }
    }
}
