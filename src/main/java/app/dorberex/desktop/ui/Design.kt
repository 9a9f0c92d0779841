package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.material3.Text
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.heading
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import java.awt.MouseInfo
import java.awt.Window
import javax.swing.JWindow
import javax.swing.SwingUtilities
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.Job
import kotlin.Pair
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.awt.Toolkit

import app.dorberex.desktop.ARM_MS
import app.dorberex.desktop.C
import app.dorberex.desktop.Status

private fun fontBytes(name: String): ByteArray? =
    C::class.java.getResourceAsStream("/fonts/$name")?.use { it.readBytes() }

/**
 * Variable-font weight slices: one `Font` per weight, each with a
 * `FontVariation.Settings(wght)` pinning that slice. Falls back to [fallback]
 * when the font file is missing.
 */
private fun variable(name: String, file: String, weights: List<Int>, fallback: FontFamily): FontFamily {
    // A missing file swaps the whole family for the fallback, never single weights.
    val data = fontBytes(file) ?: return fallback
    return FontFamily(weights.map { w ->
        Font("$name-$w", data, FontWeight(w), FontStyle.Normal,
            FontVariation.Settings(FontVariation.weight(w)))
    })
}

/*
 * Font families use `by lazy` so the TTF files are loaded (and the
 * `FontFamily` instance constructed) the first time they are read, not at
 * class init.
 */
val sans: FontFamily by lazy { variable("Geist", "Geist.ttf", listOf(400, 500, 600, 700), FontFamily.Default) }
val mono: FontFamily by lazy {
    variable("GeistMono", "GeistMono.ttf", listOf(400, 500, 600), FontFamily.Monospace)
}

/**
 * Static local: a new value recomposes the whole subtree below the provider, not just readers.
 */
val LocalFieldSink: ProvidableCompositionLocal<FieldSink?> = staticCompositionLocalOf { null }

/**
 * Click targets take focus unless a provider turns it off.
 */
val LocalClickFocusable: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/** Whether an overlay is open; read by [Btn] and handed to its body. */
val LocalOverlayOpen: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

const val SEP = " \u00b7 "

/** Colour of a [CountBadge]. */
enum class Tone { Coral, Amber, Neutral }

/** Key-cap glyphs. */
private val KEY_CHARS = setOf('⌘', '⌥', '⌃', '⇧', '↩', '⌫', '⇥', '↑', '↓', '←', '→')

/** Background for the pressed, selected or hovered state, in that priority. */
fun Modifier.layer(hovered: Boolean, selected: Boolean = false, pressed: Boolean = false, shape: Shape = R.sm): Modifier =
    background(
        when {
            // Pressed wins over selected, and selected over hovered.
            pressed -> C.pressed
            selected -> C.selected
            hovered -> C.hover
            else -> Color.Transparent
        },
        shape,
    )

/**
 * The app-shell click primitive (hover lift + press dim + focus ring), with
 * an optional double-click action.
 */
@Composable
fun Modifier.click(
    onClick: () -> Unit,
    onDouble: (() -> Unit)? = null,
    enabled: Boolean = true,
    role: Role = Role.Button,
    label: String? = null,
    selected: Boolean = false,
    shape: Shape = R.sm,
    hover: Boolean = true,
    focusable: Boolean = LocalClickFocusable.current,
    // Hand cursor over the target; false keeps the arrow.
    pointer: Boolean = true,
): Modifier {
    // One source feeds both hoverable and clickable, so the hover, press and focus flags all come
    // from the same interactions.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    val focused by src.collectIsFocusedAsState()
    // Time of the last click, for double-click detection.
    var last by remember { mutableStateOf(0L) }
    // Hover and press are masked by enabled so a disabled target never lifts or dims, while
    // selected still shows.
    return this
        .then(if (hover) Modifier.layer(hovered && enabled, selected, pressed && enabled, shape) else Modifier)
        .then(if (focused && KeyboardMode.on) Modifier.focusRing(shape) else Modifier)
        .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)
        .then(if (!focusable) Modifier.focusProperties { canFocus = false } else Modifier)
        .then(if (pointer) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
        .hoverable(src, enabled)
        .clickable(
            interactionSource = src,
            indication = null,
            enabled = enabled,
            role = role,
            onClick = {
                if (onDouble != null) {
                    val now = System.currentTimeMillis()
                    // Double-click window is 400 ms. The first click of a pair still runs onClick
                    // at once; the second, if within 400 ms, runs onDouble. Resetting last to 0
                    // makes a third click start a new pair. Example: clicks at 1000, 1300 and 1500
                    // ms run onClick, onDouble, onClick.
                    if (now - last < 400L) {
                        last = 0L
                        onDouble()
                    } else {
                        last = now
                        onClick()
                    }
                } else {
                    onClick()
                }
            },
        )
}

fun Modifier.focusRing(shape: Shape = R.sm): Modifier =
    border(
        2.dp,
        if (A11y.increaseContrast) C.text else C.green.copy(alpha = 0.85f),
        shape,
    )

@Composable
fun rememberHover(): Pair<MutableInteractionSource, Boolean> {
    // Pass src to hoverable on the target, or the flag stays false.
    val src = remember { MutableInteractionSource() }
    val h by src.collectIsHoveredAsState()
    return src to h
}

/**
 * The one Swing tooltip of the window: a heavyweight popup holding a [TipPanel] below the
 * pointer, shown for one [Tip] owner at a time.
 */
internal object SwingTooltip {
    private var owner: Any? = null
    private var window: JWindow? = null

    fun showing(o: Any): Boolean = owner === o && window != null

    fun show(o: Any, text: String, shortcut: String?, hint: String?) {
        hideNow()
        val at = MouseInfo.getPointerInfo()?.location ?: return
        val parent = windowUnderPointer()?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }
        window = JWindow(parent).apply {
            type = Window.Type.POPUP
            focusableWindowState = false
            contentPane = TipPanel(text, shortcut, hint)
            pack()
            // 18 px below the pointer, like the Compose fallback.
            setLocation(at.x, at.y + 18)
            isVisible = true
        }
        owner = o
    }

    fun hide(o: Any) { if (owner === o) hideNow() }

    private fun hideNow() { window?.dispose(); window = null; owner = null }
}

// ---- Ico ----------------------------------------------------------------

@Composable
fun Ico(
    v: ImageVector,
    color: Color,
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // The tint replaces every drawn color of the vector with color, so the icon's own colors never
    // show. A null description gives the image no content description for accessibility services.
    Image(
        imageVector = v,
        contentDescription = description,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(color),
    )
}

// ---- Status glyphs ------------------------------------------------------

@Composable
fun StatusGlyph(
    status: Status,
    modifier: Modifier = Modifier,
    size: Dp = 10.dp,
    muted: Boolean = false,
    pulse: Float = 1f,
) {
    // Drawing happens in drawStatusGlyph on this canvas's DrawScope; muted and pulse are passed
    // through unchanged.
    Canvas(modifier.size(size)) { drawStatusGlyph(status, muted, pulse) }
}

@Composable fun BrandMark(size: Dp = 24.dp, modifier: Modifier = Modifier) {
  // The corner radius scales with the mark: at 24.dp it is about 6.9.dp.
  Box(modifier.size(size).clip(RoundedCornerShape(size * 0.286f)).background(C.green),
    contentAlignment = Alignment.Center) {
    // The icon fills 78% of the box, about 18.7.dp at the default size.
    Ico(Icons.shell, C.onAccent, size * 0.78f)
  }
}

// Keyboard-shortcut label: plain characters are rendered as text runs, known key characters as glyphs.
@Composable
fun Kbd(keys: String, tone: KbdTone = KbdTone.Neutral, modifier: Modifier = Modifier) {
    val (bg, fg, edge) = when (tone) {
        KbdTone.Neutral -> Triple(C.raised, C.text2, C.border2)
        // A null edge skips the border modifier entirely.
        KbdTone.OnAccent -> Triple(C.onAccent.copy(alpha = 0.14f), C.onAccent.copy(alpha = 0.8f), null)
        KbdTone.Muted -> Triple(Color.Transparent, C.muted, C.border)
    }
    Row(
        modifier = modifier.clip(R.xs).background(bg)
            .then(if (edge != null) Modifier.border(1.dp, edge, R.xs) else Modifier)
            .padding(horizontal = 4.dp, vertical = 1.dp)
            .heightIn(min = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Consecutive plain characters collect here so that each run becomes one Text, not one
        // Text per character.
        val run = StringBuilder()
        @Composable
        fun flush() {
            if (run.isNotEmpty()) {
                Text(run.toString(), fontSize = T.kbd.fontSize, lineHeight = T.kbd.fontSize, fontWeight = FontWeight.Bold, color = fg)
                run.clear()
            }
        }
        // The escape symbol is spelled out as "esc".
        for (c in keys.replace("⎋", "esc")) {
            if (c in KEY_CHARS) {
                // Pending text is drawn first so that text and glyphs keep their order in the row.
                flush()
                KeyGlyph(c, fg)
            } else {
                run.append(c)
            }
        }
        // Draws any text after the last glyph. With empty keys, the row stays empty apart from
        // padding.
        flush()
    }
}

/** Text button with the design's kinds and sizes. A non-null `liveTick`
 *  sets the arm time 400 ms ahead, re-taken whenever the key changes. */
@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    kind: BtnKind = BtnKind.Secondary,
    size: BtnSize = BtnSize.Md,
    key: String? = null,
    kbdTone: KbdTone? = null,
    enabled: Boolean = true,
    icon: androidx.compose.ui.graphics.vector.ImageVector? = null,
    modifier: Modifier = Modifier,
    // Tooltip shown when disabled, saying why it can't run.
    // Ignored while enabled.
    disabledWhy: String? = null,
    // Optional arming key; a non-null key adds a 400 ms arming delay.
    liveTick: Any? = null,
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
    // Re-taken whenever [liveTick] changes; unarmed buttons get no delay.
    val openedAt = remember(liveTick) {
        // With a non-null liveTick this is the current time plus 400 ms, so a button composed at
        // t=1000 gets 1400; with a null key it is just the composition time. The value holds until
        // liveTick changes.
        System.currentTimeMillis() + if (liveTick != null) ARM_MS else 0L
    }
    // This is read once here and passed into the body. It is false when no provider sets it.
    val overlayOpen = LocalOverlayOpen.current
    val content: @Composable () -> Unit = {
        btnBodyContent(
            modifier, h, bg, border, enabled, kind, interactionSource, openedAt, onClick,
            size, hovered, pressed, focused, fg, icon, text, key, overlayOpen, kbdTone,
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

/**
 * Hover tooltip around [content] showing [text], an optional [shortcut] and an optional [hint] line.
 * In a headless environment it falls back to [ComposeTip]; otherwise pointer Enter/Move/Exit/Press
 * events over the wrapper drive the tip.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Tip(text: String, shortcut: String? = null, hint: String? = null, content: @Composable () -> Unit) {
    // isHeadless is fixed for the life of the JVM, so this early return never changes which
    // remember calls run between recompositions.
    if (GraphicsEnvironment.isHeadless()) return ComposeTip(text, shortcut, hint, content)
    val scope = rememberCoroutineScope()
    // One slot shared by the effect and all four handlers.
    val job = remember { mutableStateOf<Job?>(null) }
    // Read when a handler fires, so the latest text is always used.
    val lines = rememberUpdatedState(Triple(text, shortcut, hint))
    // A per-composition token identifying this Tip.
    val token = remember { Any() }
    // Keyed on Unit, so it runs once when the Tip enters composition and disposes when it leaves.
    DisposableEffect(Unit) { TipDisposer(token, job) }

    // All keys are remembered objects that never change, so each handler lambda is created once
    // and the pointer modifiers stay stable; new text reaches them through lines.
    val onEnter: AwaitPointerEventScope.(PointerEvent) -> Unit = remember(token, scope, lines) {
        { _ -> schedule(token, scope, job, lines) }
    }
    val onMove: AwaitPointerEventScope.(PointerEvent) -> Unit = remember(token, scope, lines) {
        { _ -> schedule(token, scope, job, lines) }
    }
    // Exit and press take no scope or lines, so these handlers key on token alone.
    val onExit: AwaitPointerEventScope.(PointerEvent) -> Unit = remember(token) {
        { _ -> hide(token, job) }
    }
    val onPress: AwaitPointerEventScope.(PointerEvent) -> Unit = remember(token) {
        { _ -> hide(token, job) }
    }

    Box(
        Modifier.onPointerEvent(PointerEventType.Enter, onEvent = onEnter)
            .onPointerEvent(PointerEventType.Move, onEvent = onMove)
            .onPointerEvent(PointerEventType.Exit, onEvent = onExit)
            // Initial pass, so a press is seen before the content handles it.
            .onPointerEvent(PointerEventType.Press, pass = PointerEventPass.Initial, onEvent = onPress),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * A hover tooltip drawn just below the cursor, shown after a 600 ms delay.
 * [shortcut] and [hint], when non-blank, render beside [text].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ComposeTip(
    text: String,
    shortcut: String?,
    hint: String?,
    content: @Composable () -> Unit,
) {
    TooltipArea(
        tooltip = {
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(C.raised)
                    .border(1.dp, C.border2, RoundedCornerShape(8.dp))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            ) {
                // Pieces read label, shortcut, then hint; spacedBy puts 6 dp only between pieces
                // actually emitted, so all three give two gaps (12 dp) and the label alone gives
                // none.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text, color = C.text, fontFamily = sans, fontSize = 11.sp)
                    // Whitespace-only values count as blank and are left out entirely, so they
                    // leave no empty slot or stray gap.
                    if (!shortcut.isNullOrBlank()) {
                        // The shortcut alone uses the monospace family, setting key names apart
                        // from the label.
                        Text(shortcut, color = C.muted, fontFamily = mono, fontSize = 10.sp)
                    }
                    if (!hint.isNullOrBlank()) {
                        Text(hint, color = C.muted, fontFamily = sans, fontSize = 10.sp)
                    }
                }
            }
        },
        delayMillis = 600,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 18.dp)),
        content = content,
    )
}

// A selectable filter chip with an optional icon and an optional clear action.
@Composable
fun Chip(
    text: String, on: Boolean, onClick: () -> Unit, onClear: (() -> Unit)? = null,
    icon: ImageVector? = null, modifier: Modifier = Modifier,
) {
    // Clipping before the background keeps the selected tint inside the R.sm corners. End padding
    // drops to 4dp when the 16dp clear box sits at the edge.
    Row(
        modifier
            .height(24.dp)
            .clip(R.sm)
            .then(
                if (on) Modifier.background(C.layerInk.copy(alpha = .14f))
                    .border(1.dp, C.text2, R.sm)
                else Modifier.border(1.dp, C.border2, R.sm)
            )
            .click(onClick)
            .padding(start = 8.dp, end = if (on && onClear != null) 4.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Ico(icon, if (on) C.text else C.muted, 12.dp)
        // One line with ellipsis keeps long labels within the fixed 24dp height.
        Text(
            text,
            style = T.buttonSm.copy(
                color = if (on) C.text else C.text2,
                fontWeight = if (on) FontWeight(600) else FontWeight(500),
            ),
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
        // The clear button replaces the chevron only while selected with onClear given; otherwise
        // the chevron shows, so one trailing icon always ends the chip.
        if (on && onClear != null) {
            Box(
                Modifier.size(16.dp).click(onClear, label = "Quitar filtro $text", shape = R.xs),
                contentAlignment = Alignment.Center
            ) { Ico(Icons.close, C.text2, 10.dp) }
        } else {
            Ico(Icons.chevronDown, C.muted, 11.dp)
        }
    }
}

/** Toggle chip: when on, selected background, stronger border and a check
 *  icon; when off, a plain border and muted text. */
@Composable
fun ToggleChip(text: String, on: Boolean, onClick: () -> Unit) {
    // Clip comes before the background so the selected fill takes the same shape as the border.
    // Padding comes last so it sits inside the clickable area.
    Row(
        Modifier
            .height(24.dp)
            .clip(R.sm)
            .then(if (on) Modifier.background(C.selected).border(1.dp, C.text2, R.sm) else Modifier.border(1.dp, C.border2, R.sm))
            .click(onClick, role = Role.Checkbox, label = text).semantics { toggleableState = ToggleableState(on) }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The icon appears only when on, so the chip widens by 11dp plus 5dp spacing when toggled.
        if (on) Ico(Icons.check, color = C.text, size = 11.dp)
        // Kept to one line to fit the fixed 24dp height.
        Text(text, maxLines = 1, style = T.buttonSm.copy(color = if (on) C.text else C.muted, fontWeight = FontWeight(500)))
    }
}

// A row of labelled tabs in which one option is selected and some options may be disabled.
@Composable
fun Segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    disabled: Set<String> = emptySet(),
) {
    // The 2dp padding on this 24dp row leaves exactly 20dp, the height of each tab.
    Row(
        Modifier.height(24.dp).clip(R.sm).background(C.panel).border(1.dp, C.border, R.sm).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Keys go to onSelect and labels are shown. Duplicate keys highlight together, and a
        // selected value matching no key leaves every tab unhighlighted.
        options.forEach { (k, label) ->
            val on = k == selected
            val off = k in disabled
            // Clicks are ignored on the selected tab, so onSelect only fires on a change, and on
            // disabled ones. The pointer cursor is dropped only for disabled tabs, so the selected
            // tab keeps it.
            Row(
                Modifier.height(20.dp).clip(R.xs)
                    .then(if (on) Modifier.background(C.raised).border(1.dp, C.border2, R.xs) else Modifier)
                    .then(if (off) Modifier.alpha(0.45f) else Modifier)
                    .click(
                        onClick = { onSelect(k) },
                        enabled = !off && !on,
                        role = Role.Tab,
                        shape = R.xs,
                        pointer = !off,
                    )
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (off) {
                    Ico(Icons.lock, C.muted, 10.dp)
                    Spacer(Modifier.width(4.dp))
                }
                // If a tab is both selected and disabled, the selected colour wins.
                Text(label, style = T.buttonSm.copy(
                    color = if (on) C.text else if (off) C.muted else C.text2,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                ))
            }
        }
    }
}

/** Small pill showing a count, colored by [tone]. */
@Composable
fun CountBadge(n: Int, tone: Tone = Tone.Coral, modifier: Modifier = Modifier) {
  val (bg, fg) = when (tone) {
    Tone.Coral -> C.coral to C.onAccent
    Tone.Amber -> C.amber to C.onAccent
    Tone.Neutral -> C.raised to C.text2
  }
  // Fixed 16dp height with a 16dp minimum width keeps a one-digit count round; longer numbers
  // widen it into a pill.
  Box(
    modifier.height(16.dp).widthIn(min = 16.dp).clip(R.full).background(bg)
      .padding(horizontal = 5.dp),
    contentAlignment = Alignment.Center,
  ) { Text(n.toString(), style = T.meta.copy(color = fg, fontWeight = FontWeight(600))) }
}

/** Single-line section heading, uppercased unless [upper] is false, with an optional count. */
@Composable
fun SectionTitle(
  text: String,
  count: Int? = null,
  color: Color = C.muted,
  modifier: Modifier = Modifier,
  upper: Boolean = true,
) {
  val shown = if (upper) text.uppercase() else text
  // A null count adds no suffix, but zero still shows, so "Inbox" with 3 becomes "INBOX · 3" and
  // with 0 becomes "INBOX · 0".
  val label = shown + (count?.let { " \u00B7 $it" } ?: "")
  // Marked as a heading so accessibility services can jump between sections.
  Text(label, modifier.semantics { heading() }, maxLines = 1, style = T.section.copy(color = color))
}

// Borderless text field. It keeps its own TextFieldValue so the cursor survives recomposition and resyncs it when
// [value] changes from outside; focus changes are reported to the surrounding field sink under this field's owner.
/**
 * Palette-consistent text input (no Material blue), coordinated with the window-wide [FieldSink].
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    style: TextStyle = if (mono) T.code else T.body,
    focus: FocusRequester? = null,
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    onKey: ((KeyEvent) -> Boolean)? = null,
    singleLine: Boolean = true,
    enabled: Boolean = true,
) {
    val sink = LocalFieldSink.current
    // A stable identity across recompositions, used as this field's key in the sink.
    val owner = remember { Any() }
    // On leaving composition, report unfocused so the sink never keeps a removed field as focused.
    // With no sink, nothing is reported.
    DisposableEffect(sink, owner) { FieldDisposer(sink, owner) }
    Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
        if (value.isEmpty()) Text(placeholder, style = style.copy(color = if (enabled) C.muted else C.faint), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 4.dp))
        var tfv by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
        // When the parent rejects or rewrites an edit, or changes the value itself, the local
        // state resets with the cursor at the end. An accepted edit already matches, so its cursor
        // is kept.
        if (tfv.text != value) tfv = TextFieldValue(value, TextRange(value.length))
        // onChange fires only when the text differs, so cursor-only moves are not reported.
        BasicTextField(
            value = tfv,
            onValueChange = { nv -> tfv = nv; if (nv.text != value) onChange(nv.text) },
            enabled = enabled, singleLine = singleLine, maxLines = if (singleLine) 1 else 6,
            textStyle = style.copy(color = if (enabled) C.text else C.muted),
            cursorBrush = SolidColor(C.green),
            modifier = Modifier
                .fillMaxWidth()
                .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                .onFocusChanged { sink?.set(owner, it.isFocused) }
                .semantics { contentDescription = placeholder }
                // The caller's key handler runs first; otherwise Enter and Escape are consumed here.
                .onPreviewKeyEvent(FieldKeyHandler(onKey, onEnter, onEscape)),
        )
    }
}

// 1px rule along the top edge, inset on both sides by the shape's width so the rule tracks the cut rather than
// spanning the full bounds.
fun Modifier.edgeTop(shape: Size): Modifier = drawBehind {
    // The y of 0.5 centres the 1px stroke on the top pixel row. For example, a width of 200 with a
    // shape width of 12 draws from x=12 to x=188.
    drawLine(C.edge, Offset(shape.width, 0.5f), Offset(size.width - shape.width, 0.5f), 1f)
}

/** A text link: green text that runs [onClick]. */
@Composable
fun Link(text: String, onClick: () -> Unit) {
    Text(text, Modifier.click(onClick, shape = R.xs), style = T.callout.copy(color = C.green))
}

// ── Empty state ───────────────────────────────────────────

/** Empty state — headline, optional detail, optional mono value and action */
@Composable
fun Empty(
    title: String,
    body: String? = null,
    mono: String? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = T.headline)
        body?.let { Text(it, style = T.callout) }
        mono?.let { Text(it, style = T.meta) }
        action?.let { Box(Modifier.padding(top = 4.dp)) { it() } }
    }
}

// ── Blink ─────────────────────────────────────────────────

/** Blink visibility: toggles ten times every 530 ms, then stays on; stays on when motion is reduced. */
@Composable
fun rememberBlink(key: Any? = Unit): Boolean {
    // Keyed like the effect below, so a new key resets to visible and restarts the blink cycle.
    val on = remember(key) { mutableStateOf(true) }
    LaunchedEffect(key) {
        // Read once when the effect starts; a later change takes effect only after the key
        // changes.
        if (A11y.reduceMotion) return@LaunchedEffect
        // 10 × 530 ms ≈ 5.3 s of blinking.
        repeat(10) {
            delay(530)
            on.value = !on.value
        }
        // Ensures the value ends visible after blinking.
        on.value = true
    }
    return on.value
}

@Composable
fun TypingLine(text: String, modifier: Modifier = Modifier) {
    val on = rememberBlink(text)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(text, style = T.code.copy(color = C.text2))
        Spacer(Modifier.width(4.dp))
        // When off, the cursor turns transparent but keeps its size, so the row's width stays
        // fixed while it blinks.
        Box(Modifier.size(8.dp, 15.dp).background(if (on) C.green else Color.Transparent))
    }
}

@Composable
fun HRule(color: Color = C.border, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

@Composable
fun VRule(color: Color = C.border, modifier: Modifier = Modifier) {
    Box(modifier.width(1.dp).fillMaxHeight().background(color))
}

/** Draws a 1dp top edge behind the content. */
fun Modifier.edgeTop(shape: androidx.compose.ui.geometry.CornerRadius = androidx.compose.ui.geometry.CornerRadius.Zero) =
    drawBehind {
        val stroke = 1.dp.toPx()
        // The line is centred on its y, so stroke / 2 keeps the whole stroke inside the top edge.
        // shape.x, in pixels, trims both ends clear of the corners: width 200 with x 8 draws from
        // 8 to 192.
        drawLine(C.border, Offset(shape.x, stroke / 2), Offset(size.width - shape.x, stroke / 2), stroke)
    }

internal fun hide(owner: Any, job: MutableState<Job?>) {
    // Cancel the pending job first, or a delayed show could open the tip after it was hidden.
    job.value?.cancel(); job.value = null
    SwingTooltip.hide(owner)
}

/** Показать тултип через 0.6с, если он ещё не запланирован и не показан. */
private fun schedule(
    owner: Any,
    scope: kotlinx.coroutines.CoroutineScope,
    job: MutableState<Job?>,
    lines: State<Triple<String, String?, String?>>,
) {
    // One pending show per owner: a hover while the delay runs or the tip is up does nothing, so
    // the delay never restarts.
    if (job.value?.isActive == true || SwingTooltip.showing(owner)) return
    job.value = scope.launch {
        delay(600)
        // Строки читаются после задержки, чтобы показать актуальный текст.
        SwingTooltip.show(owner, lines.value.first, lines.value.second, lines.value.third)
    }
}

private fun SemanticsPropertyReceiver.clickSemantics(label: String) {
    contentDescription = label
}

private fun FocusProperties.clickFocus() {
    canFocus = false
}

/** Двойной клик — второе нажатие раньше чем через 400 мс после первого. */
private fun clickHandle(onClick: () -> Unit, onDouble: (() -> Unit)? = null, lastClick: MutableState<Long>) {
    val last = System.currentTimeMillis()
    // onClick still runs on the first click of a pair. Without onDouble every press is a single
    // click.
    if (onDouble != null && last - lastClick.value < 400) {
        // Resetting to 0 makes a third quick click start a new pair instead of firing onDouble
        // again.
        lastClick.value = 0L; onDouble()
    } else { lastClick.value = last; onClick() }
}

private fun DrawScope.drawStatusGlyph(status: Status, muted: Boolean, pulse: Float) {
    val c = Offset(this.size.width / 2, this.size.height / 2)
    // A unit is a tenth of the width, so on a 20px box u is 2 and the Working dot has radius 8.
    val u = this.size.width / 10f
    when (status) {
        Status.Working -> drawCircle(C.green.copy(alpha = pulse), radius = 4f * u, center = c)
        Status.Permission, Status.Question -> {
            val d = Path().apply {
                moveTo(c.x, c.y - 5f * u); lineTo(c.x + 5f * u, c.y)
                lineTo(c.x, c.y + 5f * u); lineTo(c.x - 5f * u, c.y); close()
            }
            if (muted) drawPath(d, C.muted,
                style = Stroke(1.5f * u, join = StrokeJoin.Round))
            else drawPath(d, C.coral)
        }
        Status.Done -> {
            val w = 2f * u; val h = 7.5f * u
            // The two bars sit 1.25u either side of centre, leaving a 2.5u gap.
            drawRect(C.amber, topLeft = Offset(c.x - 1.25f * u - w, c.y - h / 2), size = androidx.compose.ui.geometry.Size(w, h))
            drawRect(C.amber, topLeft = Offset(c.x + 1.25f * u, c.y - h / 2), size = androidx.compose.ui.geometry.Size(w, h))
        }
        Status.Idle -> drawCircle(C.faint, radius = 3.25f * u, center = c,
            style = Stroke(1.5f * u))
    }
}

/** A hollow circle with a diagonal slash. */
@Composable
fun OfflineGlyph(modifier: Modifier = Modifier, size: Dp = 12.dp, color: Color = C.coral) {
    Canvas(modifier.size(size)) {
        // One design unit is a twelfth of the width, so the default 12.dp gives 1 dp per unit.
        // Radius 4.5 plus half the 1.5 stroke reaches 5.25, which stays inside the 6-unit
        // half-width.
        val u = this.size.width / 12f
        val c = Offset(this.size.width / 2, this.size.height / 2)
        drawCircle(
            color,
            radius = 4.5f * u,
            center = c,
            style = Stroke(1.5f * u),
        )
        // The slash ends sit on the circle at 45°: d = r·cos 45° ≈ 4.5 × 0.7071 ≈ 3.18 units. So
        // the slash runs from lower-left to upper-right and ends exactly at the ring's centre
        // line.
        val d = 4.5f * u * 0.7071f
        drawLine(
            color,
            Offset(c.x - d, c.y + d),
            Offset(c.x + d, c.y - d),
            strokeWidth = 1.5f * u,
        )
    }
}

/** An outlined circle, hollow (amber). */
@Composable
fun PendingGlyph(modifier: Modifier = Modifier, size: Dp = 12.dp) {
    Canvas(modifier.size(size)) {
        val u = this.size.width / 12f
        drawCircle(
            C.amber,
            radius = 4.5f * u,
            center = Offset(this.size.width / 2, this.size.height / 2),
            style = Stroke(1.5f * u),
        )
    }
}

/** Vector glyph for a keyboard key symbol ("⌥", "⌃", …), drawn as outlined
 *  strokes; other characters draw nothing. Glyphs live in a 12×12 design box
 *  scaled to `size`. */
@Composable
private fun KeyGlyph(
    char: Char,
    color: Color,
    size: Dp = 12.dp,
) {
    Canvas(Modifier.size(size)) {
        val u = this.size.width / 12f
        // Round caps and joins soften the open ends and corners at small sizes.
        val st = Stroke(
            width = 1.25f * u,
            cap = StrokeCap.Round,
            join = androidx.compose.ui.graphics.StrokeJoin.Round,
        )
        // Each call builds a fresh Path and draws it with the shared stroke. The Command glyph can
        // therefore mix one path with separate circles.
        fun Path_(block: Path.() -> Unit) = drawPath(Path().apply(block), color, style = st)
        when (char) {
            '⌥' -> Path_ { // Option: base stroke + top-right bar
                moveTo(1.5f * u, 3.5f * u); lineTo(4.5f * u, 3.5f * u)
                lineTo(7.5f * u, 8.5f * u); lineTo(10.5f * u, 8.5f * u)
                // Starting a new subpath keeps the top-right bar detached from the base stroke.
                moveTo(7f * u, 3.5f * u); lineTo(10.5f * u, 3.5f * u)
            }
            '⌃' -> Path_ { // Control: caret
                moveTo(2.5f * u, 7f * u); lineTo(6f * u, 3.5f * u); lineTo(9.5f * u, 7f * u)
            }
            '⇧' -> Path_ { // Shift: arrow
                moveTo(6f * u, 2f * u); lineTo(10.5f * u, 6.5f * u); lineTo(8f * u, 6.5f * u)
                lineTo(8f * u, 10f * u); lineTo(4f * u, 10f * u); lineTo(4f * u, 6.5f * u)
                // Closing returns to the tip at (6, 2), completing the arrow outline.
                lineTo(1.5f * u, 6.5f * u); close()
            }
            '↩' -> Path_ { // Return/Enter
                moveTo(10f * u, 2.5f * u); lineTo(10f * u, 7.5f * u); lineTo(2.5f * u, 7.5f * u)
                moveTo(5f * u, 5f * u); lineTo(2.5f * u, 7.5f * u); lineTo(5f * u, 10f * u)
            }
            '⌫' -> Path_ { // Delete: tag with ×
                moveTo(4f * u, 2.5f * u); lineTo(10.5f * u, 2.5f * u); lineTo(10.5f * u, 9.5f * u)
                lineTo(4f * u, 9.5f * u); lineTo(1f * u, 6f * u); close()
                moveTo(5.5f * u, 4.5f * u); lineTo(8.5f * u, 7.5f * u)
                moveTo(8.5f * u, 4.5f * u); lineTo(5.5f * u, 7.5f * u)
            }
            '⇥' -> Path_ { // Tab: arrow to a bar
                moveTo(1.5f * u, 6f * u); lineTo(9f * u, 6f * u)
                moveTo(6f * u, 3f * u); lineTo(9f * u, 6f * u); lineTo(6f * u, 9f * u)
                moveTo(10.5f * u, 2.5f * u); lineTo(10.5f * u, 9.5f * u)
            }
            '↑' -> Path_ {
                moveTo(6f * u, 10f * u); lineTo(6f * u, 2f * u)
                moveTo(2.5f * u, 5.5f * u); lineTo(6f * u, 2f * u); lineTo(9.5f * u, 5.5f * u)
            }
            '↓' -> Path_ {
                moveTo(6f * u, 2f * u); lineTo(6f * u, 10f * u)
                moveTo(2.5f * u, 6.5f * u); lineTo(6f * u, 10f * u); lineTo(9.5f * u, 6.5f * u)
            }
            '←' -> Path_ {
                moveTo(10f * u, 6f * u); lineTo(2f * u, 6f * u)
                moveTo(5.5f * u, 2.5f * u); lineTo(2f * u, 6f * u); lineTo(5.5f * u, 9.5f * u)
            }
            '→' -> Path_ {
                moveTo(2f * u, 6f * u); lineTo(10f * u, 6f * u)
                moveTo(6.5f * u, 2.5f * u); lineTo(10f * u, 6f * u); lineTo(6.5f * u, 9.5f * u)
            }
            '⌘' -> { // Command: center square with four corner loops
                Path_ { // center square
                    moveTo(4.5f * u, 4.5f * u); lineTo(7.5f * u, 4.5f * u)
                    lineTo(7.5f * u, 7.5f * u); lineTo(4.5f * u, 7.5f * u); close()
                }
                // four corner loops (outward from the center square)
                listOf(4.5f to 4.5f, 7.5f to 4.5f, 7.5f to 7.5f, 4.5f to 7.5f).forEach { (cx, cy) ->
                    val ox = if (cx < 6f) -1 else 1; val oy = if (cy < 6f) -1 else 1
                    // Each loop centre sits 1.5 units outward diagonally from its square corner,
                    // e.g. (4.5, 4.5) → (3, 3). With radius 1.5 the loop is tangent to both square
                    // sides extended past that corner.
                    drawCircle(color, radius = 1.5f * u,
                        center = Offset((cx + ox * 1.5f) * u, (cy + oy * 1.5f) * u), style = st)
                }
            }
        }
    }
}

/** Button anatomy: hairline border + color fill + inset glass +
 *  physical press. The face of [Btn], in the colours Btn picked for its kind and state. */
@Composable
private fun btnBodyContent(
    modifier: Modifier,
    h: Dp,
    bg: Color,
    line: Color?,
    enabled: Boolean,
    kind: BtnKind,
    src: MutableInteractionSource,
    armedAt: Long,
    onClick: () -> Unit,
    size: BtnSize,
    hovered: Boolean,
    pressed: Boolean,
    focused: Boolean,
    fg: Color,
    icon: ImageVector?,
    text: String,
    kbd: String?,
    overlay: Boolean,
    kbdTone: KbdTone?,
) {
    // Clip comes before background so the fill follows the R.sm corners. A hovered Destructive
    // button gets the coral fill instead of the hover layer.
    val face = modifier.height(h).clip(R.sm).background(bg)
        .then(if (line != null) Modifier.border(1.dp, line, R.sm) else Modifier)
        .then(if (enabled && hovered && kind == BtnKind.Destructive) Modifier.background(C.coralBg) else Modifier)
        .layer(hovered = hovered && enabled && kind != BtnKind.Destructive, pressed = pressed && enabled)
        .then(if (focused && KeyboardMode.on) Modifier.focusRing() else Modifier)
        .hoverable(src, enabled)

    val onClickGuarded = remember(armedAt, onClick) {
        {
            // Remembered against armedAt, so a new liveTick restarts the 400 ms window: a
            // liveTick change at t=1000 makes clicks up to t=1400 beep.
            if (System.currentTimeMillis() < armedAt) Toolkit.getDefaultToolkit().beep() else onClick()
        }
    }

    val clickableFace = face.clickable(
        interactionSource = src,
        indication = null,
        enabled = enabled,
        role = Role.Button,
        onClick = onClickGuarded,
    ).padding(horizontal = if (size == BtnSize.Sm) 8.dp else 12.dp)

    Row(clickableFace, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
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

/** Icon-only button face; the icon dims to faint when disabled. */
@Composable
private fun iconBtnTipContent(size: Dp, onClick: () -> Unit, enabled: Boolean, label: String, icon: ImageVector, tint: Color) {
    Box(
        Modifier
            .size(size)
            .click(onClick, enabled = enabled, label = label),
        contentAlignment = Alignment.Center
    ) {
        // A disabled button ignores tint and always uses C.faint.
        Ico(icon, if (enabled) tint else C.faint, 16.dp)
    }
}
