package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Chord
import app.dorberex.desktop.HeldKeys
import app.dorberex.desktop.Region
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.foundation.focusable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.jediterm.terminal.ui.JediTermWidget
import java.awt.KeyboardFocusManager
import javax.swing.SwingUtilities
import java.awt.Component
import java.beans.PropertyChangeListener
import androidx.compose.runtime.DisposableEffect
import java.awt.event.KeyEvent as AwtKeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.draw.clipToBounds
import app.dorberex.desktop.Updater
import app.dorberex.protocol.plural
import kotlinx.coroutines.delay
import java.awt.Desktop
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import app.dorberex.desktop.Status
import app.dorberex.desktop.resolve
import app.dorberex.desktop.urgent
import app.dorberex.protocol.Turns
import androidx.compose.foundation.hoverable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.Session
import app.dorberex.protocol.AvisoRuta
import app.dorberex.protocol.Manage
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import app.dorberex.desktop.ServerState
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Shared visual parts for the desktop windows: the Win32 model
// ([Win32View], [Win32Cmd], [RenderCtx], [Glyph], [IconClose]) and the
// shared content composables.

/** The four top-level views. Drop is the temporary native drop-upload window;
 * the rest render inside the settings window. */
enum class Win32View { Settings, LocalDevices, VncTcp, Drop }

/** Commands flowing from the Win32 layer back into the Compose tree. */
sealed interface Win32Cmd {
    /** A control in the settings window was activated (clicked / toggled). */
    data class Activate(val id: Int) : Win32Cmd
    /** A content row was toggled, by its global index in `all`. */
    data class Toggle(val index: Int) : Win32Cmd
    /** Click at a point in the window. */
    data class Click(val x: Int, val y: Int) : Win32Cmd
    /** A content selection (a row index) was highlighted with the arrow keys. */
    data class SetSel(val sel: Int) : Win32Cmd
    /** A list scrollbar thumb drag-release — last known (x, thumb-top-y). */
    data class Drag(val x: Int, val y: Int) : Win32Cmd
    /** ESC pressed — ask the state to cancel/close. */
    data object Escape : Win32Cmd
    /** Spin a device-picker dropdown (−1 = prev, +1 = next). */
    data class DeviceWheel(val dir: Int) : Win32Cmd

    // Drop window: picker interactions only.
    data object DropEscape : Win32Cmd
    data class DropClick(val x: Int, val y: Int) : Win32Cmd
    data object DropDoubleClick : Win32Cmd
    data class DropDrag(val y: Int) : Win32Cmd
    data class DropHover(val x: Int, val y: Int) : Win32Cmd
}

/** Paint context for [Glyph], so the same button art in [IconClose] can run
 * on any paint path that implements it. */
interface RenderCtx {
    /**
     * Takes edges, not a size: IconClose passes l + s and t + s as right and bottom.
     */
    fun rrect(l: Float, t: Float, r: Float, b: Float, radius: Float, c: Color)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Color, width: Float)
}

/** Glyph closures isolate the chrome buttons' per-renderer stroke drawing from
 * the shared button layout. */
data class Glyph(val close: RenderCtx.(l: Float, t: Float, s: Float, strong: Boolean, color: Color, o: Float) -> Unit) {
    companion object
}

/** The close (✕) button glyph. */
val IconClose = Glyph { l, t, s, strong, color, o ->
    val cx = l + s / 2f; val cy = t + s / 2f; val a = s * if (strong) 0.22f else 0.17f
    // The fill's alpha is zero unless strong, so only the strong state paints a visible rounded
    // background; o scales every alpha.
    rrect(l, t, l + s, t + s, 8f, color.copy(alpha = o * (if (strong) 0.22f else 0f)))
    // The two diagonals cross at (cx, cy); strong also thickens the strokes from 2.2 to 2.4.
    line(cx - a, cy - a, cx + a, cy + a, color.copy(alpha = o * 0.95f), if (strong) 2.4f else 2.2f)
    line(cx + a, cy - a, cx - a, cy + a, color.copy(alpha = o * 0.95f), if (strong) 2.4f else 2.2f)
}

/** A full-width panel-coloured row of title content, optionally underlined by a rule. */
@Composable
fun TitleRow(modifier: Modifier = Modifier, line: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // The background sits on the Column, so the rule is drawn over the panel colour too.
    Column(modifier.fillMaxWidth().background(C.panel)) {
        // One dp less than the full title row height leaves room for the rule.
        Row(
            Modifier.fillMaxWidth().height(Sz.titleRow - 1.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        // Without the rule the whole row is one dp shorter than Sz.titleRow.
        if (line) HRule()
    }
}

/** Width reserved at the start of the title bar. */
val LocalTitleInset = staticCompositionLocalOf { 78.dp }

/** Whether title bars draw stand-in window lights. */
val LocalFakeLights = staticCompositionLocalOf { false }

/** Wraps content in the window's drag region; the default only lays the content out. */
val LocalDragArea: ProvidableCompositionLocal<@Composable (Modifier, @Composable () -> Unit) -> Unit> =
    staticCompositionLocalOf { { modifier, content -> Box(modifier) { content() } } }

/** Content width made available to screens. */
val LocalContentWidth = compositionLocalOf { 860.dp }

/**
 * Main composable.
 */
@Composable
fun MainV2(state: AppState) {
    // Tracks which field currently owns text focus.
    val fieldSink = remember(state) {
        FieldSink { owner, focused ->
            when {
                focused -> state.fieldOwner = owner
                // Clears only when the blurring field still owns focus, so a late blur from the
                // old field cannot wipe a newer owner.
                state.fieldOwner === owner -> state.fieldOwner = null
            }
        }
    }
    val rootFocus = remember { FocusRequester() }
    val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    // The root's last focus state: a part under it holds the keys, or the root itself does.
    val at = remember { arrayOfNulls<FocusState>(1) }
    // Deferred, so that keys a terminal or a part that asked for them has taken meanwhile stay there.
    // Otherwise they go where ⌃⌘3 puts them (a shell whose terminal is still opening takes them when it
    // comes); with a sheet or the palette open, to the root, where Esc closes it.
    val keysBack = remember { { SwingUtilities.invokeLater {
        if (inTerminal(kfm.focusOwner) || at[0]?.let { it.hasFocus && !it.isFocused } == true) return@invokeLater
        rootFocus.requestFocus()
        if (state.covered) return@invokeLater
        val t = state.shown
        if (t?.mode == "terminal" && t.term == null) state.focusRegion = "terminal" else state.run(Action.FocusContent)
    } } }
    // Keys left on the bare root follow the tab that shows next.
    LaunchedEffect(state.shown) { if (at[0]?.isFocused == true) keysBack() }
    // A terminal that had the keys and leaves the window (its tab closed) hands them back to it. A click
    // on a part of its window that takes no focus gives them to the window's canvas, where no node has
    // them: the root takes them, so the chords still run.
    val left = remember { arrayOfNulls<Component>(1) }
    DisposableEffect(Unit) {
        val back = PropertyChangeListener { e ->
            val old = e.oldValue as? Component
            val new = e.newValue as? Component
            if (new == null && old != null && inTerminal(old)) { left[0] = old; if (!old.isShowing) keysBack() }
            else if (new != null && !inTerminal(new) && SwingUtilities.getWindowAncestor(new) == left[0]?.let(SwingUtilities::getWindowAncestor))
                SwingUtilities.invokeLater { if (at[0]?.hasFocus == false) rootFocus.requestFocus() }
        }
        kfm.addPropertyChangeListener("focusOwner", back)
        onDispose { kfm.removePropertyChangeListener("focusOwner", back) }
    }
    val d = LocalDensity.current
    // The UI scale multiplies the platform density; low-DPI mode follows the scaled density.
    val scale = state.prefs.uiScale.coerceIn(0.85f, 2f)
    // The threshold uses the scaled density: 1.0 × 1.25 = 1.25 is low-DPI, while 2.0 × 0.85 = 1.7
    // is not.
    T.lowDpi = d.density * scale < 1.5f
    // Only density is scaled; fontScale is passed through, so text grows once with the UI scale
    // rather than twice.
    val provDensity = Density(
        density = d.density * scale,
        fontScale = d.fontScale,
    )

    MaterialTheme {
        // The overlay flag is a single OR over every dialog, sheet and pending approval. A new
        // dialog field must be added here, or it will not count as an overlay.
        CompositionLocalProvider(
            // Everything below, overlays included, measures dp against the scaled density.
            LocalDensity provides provDensity,
            LocalTextStyle provides T.body,
            LocalFieldSink provides fieldSink,
            // any open dialog, sheet or pending server approval counts as an overlay
            LocalOverlayOpen provides (
                state.paletteOpen || state.shortcutsOpen || state.aboutOpen ||
                    state.settingsOpen || state.pairOpen || state.shareFor != null ||
                    state.encargosFor != null || state.desdeCeroFor != null ||
                    state.quickFor != null || state.revokeAsk != null || state.renameFor != null ||
                    state.repartirFor != null || state.loteOpen != null ||
                    state.killShellFor != null || state.readFor != null || state.procsFor != null ||
                    state.killAsk != null || state.helpSheet || state.reportesSheet ||
                    state.startForm != null || state.servers.any { it.approval != null }
                ),
        ) {
            // The root sees key events before its children through onPreviewKeyEvent. If
            // rootKey returns true, the key never reaches focused children. The press handler
            // is keyed on Unit, so it is installed once and never restarted.
            BoxWithConstraints(
                Modifier
                    .fillMaxSize()
                    .background(C.bg)
                    .onPreviewKeyEvent(RootKeyHandler(state))
                    .pointerInput(Unit, pressDisarmHandler)
                    // The window keeps a focus target: when the focused node goes away and the keys
                    // did not go into a terminal, keysBack takes them on, so the chords above still run.
                    .onFocusChanged { at[0] = it; if (!it.hasFocus) keysBack() }
                    .focusRequester(rootFocus)
                    .focusable()
            ) {
                MainV2BoxContent(state)
            }
        }
    }
}

/** Whether [c] is in a terminal widget, which takes keys outside Compose. */
internal fun inTerminal(c: Component?) = SwingUtilities.getAncestorOfClass(JediTermWidget::class.java, c) != null

@Composable
private fun rememberInteractionSource(): MutableInteractionSource = remember { MutableInteractionSource() }

/** Window-level key handling: Escape closes overlays, Meta chords go to the action table. */
private fun rootKey(state: AppState, e: KeyEvent): Boolean {
    // The letter AWT types with a ⌘ chord never reaches the focused field.
    if (e.type != KeyEventType.KeyDown) return e.isMetaPressed && e.awtEventOrNull?.id == AwtKeyEvent.KEY_TYPED
    // Navigation keys turn keyboard mode on without returning, so they still reach the checks
    // below.
    if (e.key == Key.Tab || e.key == Key.DirectionUp || e.key == Key.DirectionDown || e.key == Key.DirectionLeft || e.key == Key.DirectionRight) KeyboardMode.on = true
    // Each Escape closes one layer, in order palette, shortcuts, compact list; with none open it
    // is left unconsumed.
    if (e.key == Key.Escape) {
        if (state.paletteOpen) {
            state.paletteOpen = false
            return true
        }
        if (state.shortcutsOpen) {
            state.shortcutsOpen = false
            return true
        }
        if (state.compactList) {
            state.compactList = false
            return true
        }
        return false
    }
    // Only Meta chords are handled, which is why the chord's meta flag is always true.
    if (!e.isMetaPressed) return false
    // While a modal sheet is open, chords are left unconsumed.
    if (state.sheetOpen) return false
    // Falls back to -1 when the native event is not an AWT key event.
    val code = e.awtEventOrNull?.keyCode ?: -1
    // Keys with no name are left unconsumed.
    val name = keyName(e) ?: return false
    val chord = Chord(
        name,
        true,
        e.isCtrlPressed,
        e.isAltPressed,
        e.isShiftPressed,
        HeldKeys.isRepeat(code),
    )
    // The region is resolved per key press, so the same chord can act differently by focus.
    return state.handleChord(chord, state.keyRegion())
}

// Scope: palette, then a focused field, then the spatial focus region.
internal fun AppState.keyRegion(): Region =
    if (paletteOpen) Region.Palette else if (fieldFocused) Region.Field else regionOf(this)

/** `true` while a modal sheet or a pending server approval is open. */
val AppState.sheetOpen: Boolean
    get() = pairOpen || shareFor != null || encargosFor != null || desdeCeroFor != null ||
        quickFor != null || revokeAsk != null || renameFor != null || repartirFor != null ||
        loteOpen != null || killShellFor != null || readFor != null ||
        procsFor != null || killAsk != null || aboutOpen || settingsOpen || helpSheet ||
        reportesSheet || startForm != null || servers.any { it.approval != null }

/** `true` while a sheet, the palette or the shortcuts cover the content: a terminal's panel steps aside. */
val AppState.covered: Boolean
    get() = sheetOpen || paletteOpen || shortcutsOpen

internal fun regionOf(state: AppState): Region {
    // An explicit focus region wins; any other string falls through to the derived region.
    when (state.focusRegion) {
        "palette" -> return Region.Palette
        "now" -> return Region.Now
        "list" -> return Region.List
        "field" -> return Region.Field
        "strip" -> return Region.Strip
        "sidebar" -> return Region.Sidebar
    }
    val shown = state.shown
    // Identity comparison: the terminal region applies only when the shown terminal session is not
    // the preview object.
    return if (shown?.mode == "terminal" && state.preview !== state.shown) Region.Terminal else Region.Messages
}

/**
 * Compose keys are tried first; anything unmatched is named from the AWT key code.
 */
fun keyName(e: KeyEvent): String? = when (e.key) {
    // Both Enter keys, and Equals with Plus, share a name so either key gives the same chord.
    Key.Enter, Key.NumPadEnter -> "Enter"
    Key.Backspace -> "Backspace"
    Key.DirectionUp -> "Up"
    Key.DirectionDown -> "Down"
    Key.DirectionLeft -> "Left"
    Key.DirectionRight -> "Right"
    Key.Minus -> "-"
    Key.Equals, Key.Plus -> "+"
    Key.Period -> "."
    Key.Slash -> "/"
    Key.LeftBracket -> "["
    Key.RightBracket -> "]"
    else -> awtKeyName(e.awtEventOrNull?.keyCode ?: -1)
}

/** Name of an AWT key code: letters and digits as themselves, a few named keys, else null. */
fun awtKeyName(code: Int): String? = when (code) {
    in 65..90, in 48..57 -> code.toChar().toString()
    10 -> "Enter"
    8 -> "Backspace"
    38 -> "Up"
    40 -> "Down"
    37 -> "Left"
    39 -> "Right"
    // Several codes share one name, matching the names keyName gives for the same keys.
    45, 109 -> "-"
    61, 521, 107 -> "+"
    46 -> "."
    47 -> "/"
    91 -> "["
    93 -> "]"
    else -> null
}

@Composable
fun FakeLights() {
    // Returns before emitting anything, so the row takes no space unless LocalFakeLights is
    // provided as true.
    if (!LocalFakeLights.current) return
    Row(
        modifier = Modifier.padding(start = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The total width is 13dp padding + 3 × 12dp dots + 2 × 8dp gaps = 65dp, so changing the
        // count or sizes shifts neighbouring content.
        listOf(Color(0xFFFF5F57), Color(0xFFFEBC2E), Color(0xFF28C840)).forEach { c ->
            Box(Modifier.size(12.dp).clip(CircleShape).background(c))
        }
    }
}

@Composable
private fun StatusBar(state: AppState) {
    val servers = state.orgServers()
    // Reconnecting servers are not counted as down.
    val down = servers.filter { !it.online && !it.reconnecting }

    Column(Modifier.fillMaxWidth().background(C.panel)) {
        HRule()
        Row(
            Modifier.fillMaxWidth().height(Sz.status - 1.dp).padding(horizontal = 12.dp),
            verticalAlignment = CenterVertically,
        ) {
            // The left group takes the leftover width and clips its overflow, so the update and
            // server counts on the right always keep their space.
            Row(Modifier.weight(1f).clipToBounds(), verticalAlignment = CenterVertically) {
                Tip("Lo que ves viaja cifrado entre esta Mac y el servidor; ni Dorberex puede leerlo.") {
                    Ico(Icons.lock, C.text2)
                }
                Spacer(Modifier.width(16.dp))
                VRule(modifier = Modifier.height(12.dp))
                Spacer(Modifier.width(16.dp))
                KeyText(focusLine(state), T.caption)

                val forgetting = state.forgetting
                // Only one notice shows. A pending forget beats the log, and the log beats the
                // hint.
                val notice = forgetting?.let { "Olvidaste ${it.saved.name}" } ?: state.log ?: state.hint
                if (notice != null) {
                    Spacer(Modifier.width(16.dp))
                    VRule(modifier = Modifier.height(12.dp))
                    Spacer(Modifier.width(16.dp))
                    // The prompt glyph marks only log notices, so it stays hidden while a forget
                    // notice overrides the log.
                    if (state.log != null && state.forgetting == null) {
                        Text("›_", style = T.meta.copy(color = C.green))
                        Spacer(Modifier.width(6.dp))
                    }
                    KeyText(notice, T.meta.copy(color = C.text2))
                    if (state.forgetting != null) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Deshacer",
                            Modifier.click({ state.undoForget() }).padding(horizontal = 4.dp),
                            style = T.caption.copy(color = C.green),
                        )
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            updateReady()?.let {
                Text("Dorberex $it está lista · ", style = T.caption.copy(color = C.text2))
                Text(
                    "Reiniciar ahora",
                    Modifier.click({ state.updateNow() }).padding(horizontal = 4.dp),
                    style = T.caption.copy(color = C.green),
                )
                Spacer(Modifier.width(12.dp))
            }
            // A download offer appears only when no update is already waiting for a restart, so
            // the two never show together.
            if (updateReady() == null) Updater.available?.let {
                Text(
                    "Hay una versión nueva: Dorberex ${it.version} · ",
                    style = T.caption.copy(color = C.text2),
                )
                Text(
                    "Bajar .deb",
                    Modifier.click({
                        // Failures to open the browser are swallowed, for example when `Desktop`
                        // is unsupported on this system.
                        runCatching { Desktop.getDesktop().browse(java.net.URI(it.url)) }
                    }).padding(horizontal = 4.dp),
                    style = T.caption.copy(color = C.green),
                )
                Spacer(Modifier.width(12.dp))
            }
            Text(
                plural(servers.size, "servidor", "servidores"),
                style = T.caption,
                maxLines = 1,
            )
            // The link opens only the first down server, even when several are offline.
            if (down.isNotEmpty()) Text(
                " · ${down.size} sin conexión",
                Modifier.click(
                    { state.showServer(down.first()) },
                    label = "Ver ${down.first().saved.name}",
                    shape = R.xs,
                ),
                style = T.caption.copy(color = C.coral),
                maxLines = 1,
            )
        }
    }
    // Los avisos se van solos a los seis segundos.
    LaunchedEffect(state.log) {
        // The effect is keyed on the value, so a new message restarts the six-second wait, and
        // clearing it to null relaunches an effect that does nothing.
        if (state.log != null) { delay(6_000); state.log = null }
    }
    LaunchedEffect(state.hint) {
        if (state.hint != null) { delay(6_000); state.hint = null }
    }
}

// One-line hint: where the keyboard is and which keys do the next thing.
fun focusLine(state: AppState): String {
    val tab = state.shown
    val s = state.shownSession()
    val region = state.keyRegion()
    // Enter is judged with typing cleared and the clock at Long.MAX_VALUE, so any time- or
    // typing-dependent condition in resolve counts as settled.
    val snap = state.snap().copy(since = Long.MAX_VALUE, acting = false)
    val permits = resolve(Chord("Enter", true), region, snap) == Action.Permit
    // The first matching branch wins, so the palette outranks the focused field, and both outrank
    // every tab hint.
    return when {
        state.paletteOpen -> "Ir a… · {⎋} vuelve a donde estabas"
        state.fieldFocused -> {
            val r = state.rejecting?.let { k -> state.sessions.firstOrNull { it.key == k } }
            if (r != null) {
                "Indicaciones para «" +
                    (if (r.title.length > 32) r.title.take(31).trimEnd() + "…" else r.title) +
                    "» · {↩} envía · {⎋} cancela"
            } else {
                "Escribiendo · {↩} envía · {⎋} sale"
            }
        }
        tab == null -> {
            val n = state.now().needs
            // i is -1 when nowSel is not among the current needs, which skips the card-specific
            // hints.
            val i = n.indexOfFirst { it.key == state.nowSel }
            when {
                i >= 0 && permits ->
                    "Ahora · tarjeta ${i + 1} de ${n.size} · {⌘↩} permite · {⌘⌫} rechaza · {↑}{↓} elige"
                i >= 0 && region == Region.Now && state.statusOf(n[i]) == Status.Question ->
                    "Ahora · tarjeta ${i + 1} de ${n.size} · {⌘R} responde · {↑}{↓} elige"
                i >= 0 && region != Region.Now -> "Ahora · {⌃⌘3} para ir a las tarjetas"
                n.isNotEmpty() -> "Ahora · {⌘J} siguiente · {⌘K} ir a…"
                state.orgServers().isEmpty() -> "Ahora · agregá un servidor para empezar"
                else -> "Ahora · {⌘K} ir a… · {⌘T} nueva shell"
            }
        }
        tab.key == "mapa" -> "Mapa · {↑}{↓}{←}{→} eligen · {↩} abre"
        tab.key.startsWith("srv:") -> "Servidor · ${tab.server}"
        // These are identity checks, so only this exact tab object counts as the preview.
        s != null && tab.mode == "terminal" && state.preview !== tab &&
            region == Region.Terminal && state.statusOf(s).urgent && s.canActHere(state) ->
            (if (state.statusOf(s) == Status.Permission) "Pide permiso" else "Te pregunta") +
                " · {⌥⌘↑} pasa el teclado al pedido"
        permits -> "Pedido · {⌘↩} permite · {⌘⌫} rechaza"
        tab.mode == "terminal" && state.preview !== tab ->
            "Terminal · ${tab.server} · {⌃⌘2} vuelve a la lista"
        s != null ->
            (if (state.preview === tab) {
                "Vista previa · {↩} la mantiene abierta"
            } else {
                "Resultado · " + plural(
                    Turns.group(tab.messages, { it.role }, { it.kind }, { it.text }).size,
                    "turno",
                    "turnos",
                )
            }) + " · {⌃⌘2} vuelve a la lista"
        else -> "Terminal · ${tab.server}"
    }
}

// ── Key hint ─────────────────────────────────────────────────────────────

@Composable
fun KeyText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        var rest = text
        var first = true
        var prev = ' '
        @Composable
        fun gap(next: String) {
            // Garantía anti-pegado: entre dos textos hay blanco siempre (Row no mete
            // separación por defecto — las teclas salían pegadas: «permite⌘↩rechaza»).
            if (!first && prev != ' ' && next != "{" && next[0] != ' ') Spacer(Modifier.width(6.dp))
            first = false
            prev = next[next.length - 1]
        }
        while (rest.isNotEmpty()) {
            val open = rest.indexOf('{')
            // A '{' without its '}' is shown as plain text.
            if (open < 0 || rest.indexOf('}', open) < 0) {
                gap(rest)
                // Only the trailing text can be ellipsized. Earlier pieces are only limited to one
                // line.
                Text(rest, style = style, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                break
            }
            if (open > 0) {
                // Sin espacio al borde: gap le suma el suyo y no debe quedar doble.
                val pre = rest.substring(0, open).trimEnd()
                gap(pre)
                Text(pre, style = style, maxLines = 1)
            }
            val close = rest.indexOf('}', open)
            val chord = rest.substring(open + 1, close)
            gap("{")
            Kbd(chord, tone = KbdTone.Muted)
            rest = rest.substring(close + 1).trimStart()
        }
    }
}

@Composable
private fun Toast(state: AppState, modifier: Modifier) {
    val err = state.actionNote
    val ok = state.okNote
    // The archived-session toast comes before the batch notice, and either shows only while no
    // general note is pending.
    if (err == null && ok == null) {
        state.archived?.let { s ->
            ArchivedToast(state, s, modifier)
            return
        }
        // Aviso de lote (`avisoLote`): no auto-expira; su dimensión de tema = OK.
        state.avisoLote?.let { (texto, ruta) ->
            ToastFrame(ToastTone.Ok, texto, modifier,
                lead = {
                    Text("✓", color = C.green, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 3.dp, end = 10.dp, top = 8.dp))
                },
                actions = { avisoActions(state, ruta) })
            return
        }
    }
    // Nota general (`actionNote`/`okNote`): tiene prioridad sobre la sesión archivada y el aviso de
    // lote. `err` decide el tono.
    val note = err ?: ok ?: return
    // This source must reach `hoverable` below, or `hovered` never turns true and the pause never
    // happens.
    val (src, hovered) = rememberHover()
    // Auto-expira solo si NO hay puntero encima (que lo pausa). Error se queda más que éxito; el
    // `note` en la clave lo reprograma si llega otro.
    LaunchedEffect(note, hovered) {
        // A hover cancels the running effect. When the pointer leaves, the full delay starts again
        // rather than the time that was left.
        if (!hovered) {
            kotlinx.coroutines.delay(if (err != null) 8_000L else 4_000L)
            // Each field is cleared only if it still holds this note, so a newer message that
            // arrived during the wait is not dropped. Both fields are checked because the same
            // text may sit in either.
            if (state.actionNote == note) state.actionNote = null
            if (state.okNote == note) state.okNote = null
        }
    }
    // Dimensión de tema: error → Error; éxito → Ok.
    val tone = if (err != null) ToastTone.Error else ToastTone.Ok
    ToastFrame(tone, note, modifier.hoverable(src),
        lead = { toastLead(err) }, actions = { toastActions(err, state) })
}

/** Toast de sesión archivada (`state.archived`, [Manage.archivedNote]) con tono Light y sin
 * auto-expiración propia. */
@Composable
private fun ArchivedToast(state: AppState, s: Session, modifier: Modifier) {
    ToastFrame(ToastTone.Light, Manage.archivedNote(s.name ?: s.title), modifier,
        lead = {
            Text("→", color = C.bg, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 3.dp, end = 10.dp, top = 8.dp))
        },
        actions = { archivedActions(state) })
}

/**
 * Shared toast frame. When the tone has an accent bar, it is drawn behind the
 * content. Long messages wrap onto a second line.
 */
@Composable
private fun ToastFrame(
    tone: ToastTone,
    text: String,
    modifier: Modifier,
    lead: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // Remembered so recomposition keeps the progress instead of restarting it at 0.
    val enter = remember { Animatable(0f) }
    // Keyed on Unit, so the entrance plays once per entry into composition, not when text or tone
    // change.
    LaunchedEffect(Unit) {
        enter.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
    }
    Row(
        modifier = modifier
            .graphicsLayer {
                // Reading the value inside the layer block updates only the layer each frame. p
                // runs 0 to 1 over 220 ms; at p = 0.5, scale is 0.98 and the toast sits 3 px low.
                val p = enter.value
                alpha = p
                scaleX = 0.96f + 0.04f * p
                scaleY = 0.96f + 0.04f * p
                translationY = (1f - p) * 6f
            }
            .widthIn(min = 380.dp, max = 640.dp)
            .shadow(
                20.dp,
                R.md,
                ambientColor = Color.Black.copy(alpha = 0.6f),
                spotColor = Color.Black.copy(alpha = 0.6f),
            )
            .clip(R.md)
            .background(tone.bg)
            .border(1.5.dp, tone.border, R.md)
            .then(
                if (tone.bar != null) {
                    // Placed after clip and before padding, so the bar spans the full height,
                    // follows the rounded corners, and its 5 dp width stays inside the 18 dp start
                    // padding.
                    Modifier.drawBehind {
                        drawRect(
                            color = tone.bar,
                            topLeft = Offset.Zero,
                            size = androidx.compose.ui.geometry.Size(5.dp.toPx(), size.height),
                        )
                    }
                } else {
                    Modifier
                }
            )
            .padding(start = 18.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 20 dp slot keeps the text aligned whatever the lead content's size.
        Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) { lead() }
        Spacer(Modifier.width(12.dp))
        // Capped to two lines; the rest is ellipsized.
        Text(
            text = text,
            style = T.body.copy(
                color = tone.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            modifier = Modifier.weight(1f, fill = false),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Spacer(Modifier.width(12.dp))
        // The text's weight without fill lets it shrink, so actions stay visible on long messages.
        actions()
    }
}

/** Shows whichever modal sheets the app state currently asks for. */
@Composable
private fun Sheets(state: AppState) {
  if (state.pairOpen) {
    // Runs when the sheet enters composition and again whenever pairOk changes; only a pairing
    // made while the sheet is open (a count above the one it opened with) closes it.
    val pairedBefore = remember { state.pairOk }
    LaunchedEffect(state.pairOk) {
      if (state.pairOk > pairedBefore) state.pairOpen = false
    }
    // remember(state) keeps one dismiss lambda per state, so recomposition does not hand the sheet
    // a new callback each time.
    PairSheet(state, remember(state) { { state.pairOpen = false } })
  }
  state.shareFor?.let { ShareSheet(state, it, remember(state) { { state.shareFor = null } }) }
  state.encargosFor?.let { EncargosSheet(state, it) }
  state.desdeCeroFor?.let { DesdeCeroSheet(state, it) }
  // quickFor holds a pair, unpacked into the sheet's two arguments.
  state.quickFor?.let { (s, d) -> QuickSheet(state, s, d) }
  state.revokeAsk?.let { (s, g) -> RevokeEncargosSheet(state, s, g) }
  state.repartirFor?.let { RepartirSheet(state, it) }
  state.loteOpen?.let { LoteSheet(state, it) }
  state.renameFor?.let { RenameSheet(state, it, remember(state) { { state.renameFor = null } }) }
  state.killShellFor?.let { KillShellSheet(state, it) }
  state.readFor?.let { ReadRequestSheet(state, it) }
  state.procsFor?.let { ProcsSheet(state, it) }
  state.killAsk?.let { KillSheet(state) }
  if (state.aboutOpen) AboutSheet(state)
  if (state.settingsOpen) SettingsSheet(state)
  if (state.helpSheet) HelpSheet(state)
  if (state.reportesSheet) ReportesSheet(state)
  state.startForm?.let { StartSheet(state, it) }
  // Only the first server waiting for approval gets a sheet.
  state.servers.firstOrNull { it.approval != null }?.let { ApprovalSheet(state, it) }
}

/** Indicador visual de estado de autorización por servidor. */
@Composable
fun ServerMark(s: ServerState, size: Dp = 10.dp) {
    // Branch order sets priority: a pending approval outranks every other state, so a server
    // awaiting approval never shows as offline.
    when {
        s.approval != null -> PendingGlyph(size = size + 2.dp)
        s.down() -> OfflineGlyph(size = size + 2.dp)
        // Reached only when down() is false, meaning status starts with "conectando" while neither
        // online nor reconnecting.
        !s.online && !s.reconnecting -> Box(
            Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {                                                          // desconectado
            Box(Modifier.size(6.dp).clip(CircleShape).background(C.faint))
        }
        // The clock is read only when this recomposes, so an expired elevatedUntil switches to the
        // lock on the next recomposition.
        s.elevatedUntil > System.currentTimeMillis() -> Box(
            Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {                                                          // verde sólido (autorizado)
            Box(Modifier.size(7.dp).clip(CircleShape).background(C.green))
        }
        else -> Ico(Icons.lock, C.muted, size + 1.dp)
    }
}

/** Offline REAL = el enlace no está vivo. Si lo está, jamás es "caído". */
fun ServerState.down() =
    !online && !reconnecting && !status.startsWith("conectando")

// ── small atoms ────────────────────────────────────────────────────────────

@Composable
fun OrgInitial(name: String, size: Dp = 12.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(R.xs)
            .background(C.raised)
            .border(1.dp, C.border2, R.xs),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph size is 55% of the box: the default 12dp gives 6.6sp. A blank name renders an
        // empty box.
        Text(
            name.take(1).uppercase(),
            style = T.meta.copy(
                color = C.text2,
                fontSize = (size.value * 0.55f).sp,
                fontWeight = FontWeight(600),
            ),
        )
    }
}

/** Inserts a 4dp spacer before [next] unless it is the first token, the
 *  previous token ended with an en dash, or [next] starts with punctuation
 *  or an en dash. Then remembers the last character of [next] ('{' counts
 *  as a space). */
@Composable
private fun keyTextGap(
    first: Ref.BooleanRef,
    prev: Ref.CharRef,
    next: String,
) {
    val needsGap = !first.element && prev.element != '–' && !run {
        val head = next.firstOrNull()
        // An empty [next] has no head, so it does not suppress the gap.
        head != null && head in ".,:;)–"
    }
    if (needsGap) Spacer(Modifier.width(4.dp))
    // Cleared only after the gap check, so the first token never gets a leading spacer.
    first.element = false
    // '{' is stored as a space so the token after it still gets a gap; an empty [next] also resets
    // to a space.
    prev.element = if (next == "{") ' ' else next.lastOrNull() ?: ' '
}

// ── Main window composition ────────────────────────────────────────────────

// Dispatches an action chosen in the main window.
private fun mainV2Run(state: AppState, action: Action) = state.run(action)

// Toast shown in the main window, inset horizontally.
@Composable private fun MainToast(state: AppState) = Toast(state, Modifier.padding(horizontal = 16.dp))

@Composable
private fun RowScope.MainV2RowContent(
    state: AppState,
    listShown: Boolean,
    noServers: Boolean,
) {
    // weight(1f) gives this column the row width its siblings leave.
    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
        // The last flag is true only when the list is hidden and at least one server exists.
        Content(state, Modifier.fillMaxSize(), !listShown && !noServers)
        // Any pending notice is shown in a popup at the bottom of this
        // column, lifted 12dp above its lower edge.
        val avisosCuatro = state.actionNote != null || state.okNote != null
        val infoLote = state.archived != null || state.avisoLote != null
        if (avisosCuatro || infoLote) {
            // IntOffset is in pixels, so the 12dp lift is converted with the current density, and
            // the negative y moves the popup up.
            val density = LocalDensity.current
            Popup(
                alignment = Alignment.BottomCenter,
                offset = IntOffset(0, -density.run { 12.dp.roundToPx() }),
            ) {
                MainToast(state)
            }
        }
    }
}

// Lays out the main window: the sidebar, the server list, the content area and the overlays.

@Composable
fun BoxWithConstraintsScope.MainV2BoxContent(state: AppState) {
    val w = maxWidth
    // Palette and shortcuts overlay the whole window, sidebar included; the
    // compact-list popover is anchored after the sidebar.
    val rail = state.prefs.sidebarRail || w < 1180.dp
    // Below 1180dp the rail is forced whatever the preference says.
    val compact = w < 900.dp
    val listW = if (w < 1280.dp) 300.dp else 360.dp
    val sideW = if (rail) 72.dp else 220.dp
    val noServers = state.orgServers().isEmpty()

    // The inline list needs at least 900dp, the user not hiding it, and at least one server.
    val listShown = !compact && !state.prefs.listHidden && !noServers
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Sidebar(state, rail, Modifier.width(sideW).fillMaxHeight())
            VRule()
            if (listShown) {
                ListPane(state, Modifier.width(listW).fillMaxHeight(),
                    titleInset = if (rail) 18.dp else 0.dp)
                VRule()
            }
            // width left for the content after the sidebar, the list and their rules
            val contentW = w - sideW - (if (listShown) listW + 1.dp else 0.dp) - 1.dp
            // At 1200dp with no rail preference, the sidebar is 220dp and the list 300dp, so the
            // content gets 1200 - 220 - 301 - 1 = 678dp.
            CompositionLocalProvider(LocalContentWidth provides contentW) {
                MainV2RowContent(state, listShown, noServers)
            }
        }
        StatusBar(state)
    }

    // Only when the list is not inline; with no servers neither list form appears. Drawn after the
    // Column so it stacks above it.
    if (!listShown && !noServers && state.compactList) {
        // scrim: a click closes the compact list
        Box(Modifier.fillMaxSize().padding(top = Sz.titleRow)
                .background(C.bg.copy(alpha = 0.72f))
                .clickable(rememberInteractionSource(), null) { state.compactList = false })
        // popover list pane right of the sidebar
        ListPane(
            state,
            Modifier.offset(x = sideW + 1.dp, y = Sz.titleRow).width(340.dp)
                .fillMaxHeight().padding(bottom = Sz.status + Sz.titleRow)
                .shadow(24.dp).background(C.panel)
                .border(1.dp, C.border2),
            titleInset = 0.dp, overlay = true
        )
    }

    // Kept last in the Box so these draw over everything, the popover included.
    if (state.paletteOpen) PaletteOverlay(state, maxHeight)
    if (state.shortcutsOpen) ShortcutsSheet(state)
    Sheets(state)
}

// Acciones del toast de avisos: «Ver respuestas» abre la ruta del aviso y la X lo descarta.
@Composable
private fun avisoActions(state: AppState, ruta: AvisoRuta) {
    Btn("Ver respuestas", { state.abrirAviso(ruta) }, BtnKind.Primary, BtnSize.Md)
    Spacer(Modifier.width(4.dp))
    IconBtn(Icons.close, "Cerrar", { state.avisoLote = null }, tint = C.text2, size = 28.dp)
}

@Composable
private fun toastLead(err: String?) {
    // El lead del toast: glifo de estado si hubo error, tilde verde si salió bien.
    if (err != null) {
        StatusGlyph(Status.Permission, size = 12.dp)
    } else {
        Ico(Icons.check, C.green, size = 18.dp)
    }
}

// Acciones del toast de error: «Reportar esto» y cerrarlo.
@Composable
private fun toastActions(err: String?, state: AppState) {
    // «Reportar esto» solo si procede (hay error y los reportes están visibles); el error
    // prellena el reporte. El botón X cierra el toast.
    if (err != null && state.reportesShown) {
        Btn("Reportar esto", {
            // The error note is cleared before the reports open, so the toast closes when the
            // report appears.
            state.actionNote = null
            state.openReportes(prefill = "✗ $err")
        }, BtnKind.Secondary, BtnSize.Md)
        Spacer(Modifier.width(4.dp))
    }
    // The toast shows either the error note or the success note, so the X clears whichever one err
    // says is on screen; clearing the other would leave the toast up.
    IconBtn(Icons.close, "Cerrar",
        { if (err != null) state.actionNote = null else state.okNote = null },
        tint = C.text2, size = 28.dp)
}

// Toast de archivado: «Deshacer» y el cierre. La X usa el color de fondo atenuado.
@Composable
private fun archivedActions(state: AppState) {
    Btn("Deshacer", { state.undoArchive() }, BtnKind.Primary, BtnSize.Md)
    Spacer(Modifier.width(4.dp))
    // Closing only clears archived; it does not call undoArchive.
    IconBtn(Icons.close, "Cerrar", { state.archived = null },
        tint = C.bg.copy(alpha = 0.7f), size = 28.dp)
}

// Entrada del toast: aparece con fundido y sube desde 24dp más abajo.
private fun toastFrameEnter(enter: Animatable<Float, *>): Modifier =
    Modifier.graphicsLayer {
        alpha = enter.value
        // At enter.value 0 the toast is transparent and 24dp lower; at 0.5 it is half opaque and
        // 12dp lower; at 1 it is in place.
        translationY = (1f - enter.value) * 24.dp.toPx()
    }

// Barra lateral de 4dp con el color del tono.
private fun Modifier.toastFrameBar(tone: ToastTone): Modifier =
    drawBehind { drawRect(tone.bar ?: return@drawBehind, size = Size(4.dp.toPx(), size.height)) }

/** Handler de teclas de la raíz: delega cada evento en `rootKey`. */
internal class RootKeyHandler(private val state: AppState) : (KeyEvent) -> Boolean {
    /**
     * Returns rootKey's result, which tells Compose whether the event was consumed.
     */
    override fun invoke(e: KeyEvent): Boolean = rootKey(state, e)
}

/** El `pointerInput` del root del host: levanta el modo teclado ante cualquier pulsación. */
internal val pressDisarmHandler: PointerInputEventHandler =
    PointerInputEventHandler { awaitPointerEventScope { disarmKeyboardOnPress() } }

/** Levanta el modo teclado ante cualquier click del mouse (en Initial pasa antes que los hijos). */
suspend fun AwaitPointerEventScope.disarmKeyboardOnPress() {
    // The loop ends only when the pointer scope is cancelled.
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // The event is not consumed, so children still get the click.
        if (ev.type == PointerEventType.Press) KeyboardMode.on = false
    }
}
