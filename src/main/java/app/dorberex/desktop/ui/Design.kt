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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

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
val Sans: FontFamily by lazy { variable("Geist", "Geist.ttf", listOf(400, 500, 600, 700), FontFamily.Default) }
val Mono: FontFamily by lazy {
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

val LocalOverlayOpen: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

const val SEP = " \u00b7 "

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
    layer: Boolean = true,
    focusable: Boolean = LocalClickFocusable.current,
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
        .then(if (layer) Modifier.layer(hovered && enabled, selected, pressed && enabled, shape) else Modifier)
        .then(if (focused && KeyboardMode.on) Modifier.focusRing(shape) else Modifier)
        .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)
        .then(if (!focusable) Modifier.focusProperties { canFocus = false } else Modifier)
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
