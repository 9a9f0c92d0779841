@file:JvmName("WindowKt")

package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Chord
import app.dorberex.desktop.HeldKeys
import app.dorberex.desktop.Region
import java.awt.event.KeyEvent as AwtKeyEvent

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
    // Route actions through the state.
    state.perform = remember(state) { { action: Action -> state.dispatch(action) } }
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
    val d = LocalDensity.current
    // The UI scale multiplies the platform density; low-DPI mode follows the scaled density.
    val scale = state.prefs.uiScale.coerceIn(0.85f, 2f)
    // The threshold uses the scaled density: 1.0 × 1.25 = 1.25 is low-DPI, while 2.0 × 0.85 = 1.7
    // is not.
    T.setLowDpi(d.density * scale < 1.5f)
    // Only density is scaled; fontScale is passed through, so text grows once with the UI scale
    // rather than twice.
    val provDensity = Density(
        density = d.density * scale,
        fontScale = d.fontScale,
    )
    // Everything below, overlays included, measures dp against the scaled density.
    CompositionLocalProvider(LocalDensity provides provDensity) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ZuiTokens.Colors.Bg)
                .onKeyEvent { e -> rootKey(state, e) },
        ) {
            Titlebar()
            Row(Modifier.fillMaxSize()) {
                if (state.error.isNotEmpty()) {
                    Text(
                        state.error,
                        style = T.MonoSm(color = ZuiTokens.Colors.Err),
                        modifier = Modifier.padding(ZuiTokens.space3),
                    )
                }
            }
            state.prefToast?.let { Text(prefToastLabel(it, state.prefs.locale == "en"), style = T.MonoSm(color = ZuiTokens.Colors.FgMuted), modifier = Modifier.padding(ZuiTokens.space3)) }
            // Command palette overlay.
            if (state.paletteOpen) {
                Box {
                    Scrim {
                        // Dismissing through the scrim also clears the query and returns focus to
                        // the last field.
                        state.paletteOpen = false
                        state.paletteQuery = ""
                        state.restoreFieldFocus()
                    }
                    CommandPalette(state, state.perform)
                }
            }
            if (state.shortcutsOpen) Shortcuts(state)
            if (state.pairOpen) {
                PairSheet(state)
                // The QR modal is drawn only while the pair sheet is open.
                state.pairQr?.let { qr -> QrModal(state, qr) }
            }
            state.shareFor?.let { t -> ShareSheet(state, t) }
            state.encargosFor?.let { t -> ServerSheet(state, t) }
            // Tweaks panel.
            if (state.settingsOpen) TweakPanelSheet(state)
            if (state.agentWriteBanner.isNotEmpty()) {
                AgentWriteBanner(state, state.agentWriteBanner) {
                    // Clearing the text hides the banner, since it shows only when non-empty.
                    state.agentWriteBanner = ""
                }
            }
        }
    }
}  // MainV2

@Composable
private fun remember0(): MutableInteractionSource = remember { MutableInteractionSource() }

/** Window-level key handling: Escape closes overlays, Meta chords go to the action table. */
private fun rootKey(state: AppState, e: KeyEvent): Boolean {
    if (e.type != KeyEventType.KeyDown) return false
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
    val code = (e.nativeKeyEvent as? AwtKeyEvent)?.keyCode ?: -1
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
    return handleChord(state, chord, keyRegion(state))
}

// Scope: palette, then a focused field, then the spatial focus region.
fun keyRegion(state: AppState): Region =
    if (state.paletteOpen) Region.Palette else if (state.fieldFocused) Region.Field else regionOf(state)

/** `true` while a modal sheet or a pending server approval is open. */
val AppState.sheetOpen: Boolean
    get() = pairOpen || shareFor != null || encargosFor != null || desdeCeroFor != null ||
        quickFor != null || revokeAsk != null || killShellFor != null || readFor != null ||
        procsFor != null || killAsk != null || aboutOpen || settingsOpen || helpSheet ||
        reportesSheet || startForm != null || servers.any { it.approval != null }

fun regionOf(state: AppState): Region {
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
    else -> awtKeyName((e.nativeKeyEvent as? AwtKeyEvent)?.keyCode ?: -1)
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
