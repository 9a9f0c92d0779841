package app.dorberex.desktop.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

/** Whether an overlay is open; read by [Btn] and handed to its body. */
private val LocalOverlayOpen = compositionLocalOf { false }

/** Text button with the design's kinds and sizes. A non-null `armKey`
 *  sets the arm time 400 ms ahead, re-taken whenever the key changes. */
@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    kind: BtnKind = BtnKind.Secondary,
    size: BtnSize = BtnSize.Md,
    kbd: String? = null,
    kbdTone: KbdTone? = null,
    enabled: Boolean = true,
    icon: androidx.compose.ui.graphics.vector.ImageVector? = null,
    modifier: Modifier = Modifier,
    // Tooltip shown when disabled, saying why it can't run.
    // Ignored while enabled.
    disabledWhy: String? = null,
    // Optional arming key; a non-null key adds a 400 ms arming delay.
    armKey: Any? = null,
) {
    // Sm, Md and Lg map to heights of 24, 28 and 32 dp.
    val h = when (size) { BtnSize.Sm -> 24.dp; BtnSize.Md -> 28.dp; BtnSize.Lg -> 32.dp }
    val (bg0, fg0) = when (kind) {
        BtnKind.Primary -> C.green to C.onAccent
        BtnKind.DestructiveFilled -> C.coral to C.onAccent
        BtnKind.Destructive -> Color.Transparent to C.coral
        BtnKind.Ghost -> Color.Transparent to C.text2
        BtnKind.Secondary -> C.raised to C.text
    }
    // Disabled colours: the filled kinds fall back to their washed
    // background with a faded foreground; the others keep their
    // background with a muted foreground.
    val (bg, fg) = if (enabled) bg0 to fg0 else when (kind) {
        BtnKind.Primary -> C.greenBg to C.green.copy(alpha = 0.6f)
        BtnKind.DestructiveFilled -> C.coralBg to C.coral.copy(alpha = 0.6f)
        BtnKind.Destructive -> Color.Transparent to C.muted
        BtnKind.Ghost -> Color.Transparent to C.muted
        BtnKind.Secondary -> C.raised to C.muted
    }
    val border = when {
        // Secondary is bordered while enabled; a disabled Primary gets a
        // faded green line since its fill no longer carries the kind.
        kind == BtnKind.Secondary && enabled -> C.border2
        // Order matters here: a disabled Secondary fails the first branch and gets no border,
        // while a disabled Primary gets the faded green line.
        !enabled && kind == BtnKind.Primary -> C.green.copy(alpha = 0.3f)
        else -> null
    }
    // Shared source for the hover, press and focus states.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // Re-taken whenever [armKey] changes; unarmed buttons get no delay.
    val openedAt = remember(armKey) {
        // With a non-null armKey this is the current time plus 400 ms, so a button composed at
        // t=1000 gets 1400; with a null key it is just the composition time. The value holds until
        // armKey changes.
        System.currentTimeMillis() + if (armKey != null) 400L else 0L
    }
    // This is read once here and passed into the body. It is false when no provider sets it.
    val overlayOpen = LocalOverlayOpen.current
    val content: @Composable () -> Unit = {
        btnBodyContent(
            modifier, h, bg, border, enabled, kind, interactionSource, openedAt, onClick,
            size, hovered, pressed, focused, fg, icon, text, kbd, overlayOpen, kbdTone,
        )
    }
    val tip = disabledWhy
    // The tooltip wraps the body only when the button is disabled and a reason is given; otherwise
    // the body is drawn bare.
    if (!enabled && tip != null) {
        // A disabled button shows why it can't run via the shared [Tip].
        Tip(text = tip) { content() }
    } else {
        content()
    }
}

/** Icon-only button with the [Tip] tooltip showing the label and the
 *  shortcut. [label] is the tooltip text; [shortcut] the chord. */
@Composable
fun IconBtn(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    onClick: () -> Unit,
    shortcut: String? = null,
    tint: Color = C.muted,
    size: Dp = 28.dp,
    // false = inert; the tooltip is still shown.
    enabled: Boolean = true,
) {
    // The tooltip wraps the button whether or not it is enabled, so an inert icon still shows its
    // label and shortcut.
    Tip(
        text = label,
        shortcut = shortcut,
        content = { iconBtnTipContent(size, onClick, enabled, label, icon, tint) },
    )
}
