/*
 * Field draws a text input in the app's own palette and links it to an optional window-wide
 * FieldSink read from LocalFieldSink. The caller owns the text: value comes in and each edit goes
 * back out through onChange. The field calls claim with a private owner token whenever it gains
 * focus or gets a mouse press, and calls unregister when it leaves composition. Key-down events go
 * first to onKey, then Escape and Enter go to their callbacks, and any other key is left to the
 * text field. While the field is empty, a placeholder is drawn beneath the input.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle

import app.dorberex.desktop.C

/** The window-wide field coordinator; null when none is provided. */
internal val LocalFieldSink = staticCompositionLocalOf<FieldSink?> { null }

/**
 * Palette-consistent text input (no Material blue). Coordinates with the window-wide
 * [FieldSink]: focusing, or mouse-pressing inside, this field claims it for this field.
 * A trailing * on [placeholder] marks the field required.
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
    // The sink may be null, so every call on it uses ?. and the field works the same with no
    // provider.
    val sink = LocalFieldSink.current
    // Identity of this field towards the sink, stable across recompositions.
    val owner = remember { Any() }
    // The key is the owner, which never changes, so the effect is set up once and unregister runs
    // only when the field leaves composition; it uses the sink captured at first composition.
    DisposableEffect(owner) {
        onDispose { sink?.unregister(owner) }
    }

    // Palette-tinted selection handles and highlight for the text inside this field.
    CompositionLocalProvider(
        LocalTextSelectionColors provides TextSelectionColors(C.Green, C.SelText),
    ) {
        BasicTextField(
            modifier = modifier
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass sees the press before the text field does, and the
                            // event is not consumed, so clicking still places the cursor.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            // Only presses claim the field; moves and releases are ignored. The
                            // loop stops only when the pointerInput coroutine is cancelled.
                            if (event.type == PointerEventType.Press) {
                                sink?.claim(owner)
                            }
                        }
                    }
                }
                .fillMaxWidth()
                .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                .onFocusChanged { if (it.isFocused) sink?.claim(owner) }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // onKey runs first and can swallow any key, Enter and Escape included. Because
                    // key-up events were already rejected, it sees only KeyDown.
                    if (onKey?.invoke(event) == true) return@onPreviewKeyEvent true
                    when (event.key) {
                        Key.Escape -> if (onEscape != null) { onEscape(); true } else false
                        // Once onEnter is set, Enter is consumed even when singleLine is false, so
                        // it no longer inserts a line break.
                        Key.Enter, Key.NumPadEnter ->
                            if (onEnter != null) { onEnter(); true } else false
                        else -> false
                    }
                },
            value = value,
            onValueChange = onChange,
            textStyle = style
                .copy(color = if (C.showErrors) C.textColor(value) else C.Fg),
            singleLine = singleLine,
            enabled = enabled,
            cursorBrush = SolidColor(C.Green),
            interactionSource = remember { MutableInteractionSource() },
            decorationBox = { inner ->
                Box {
                    // The placeholder shares the Box with inner() and is drawn before it, so the
                    // cursor and input layer above it.
                    if (value.isEmpty()) {
                        Row {
                            // The "> " prompt depends only on the font family: mono = true with
                            // the default style shows it, and so does any custom style with
                            // T.code's family.
                            if (style.fontFamily == T.code.fontFamily) {
                                BasicText(
                                    "> ",
                                    style = T.code.copy(color = C.Green),
                                )
                            }
                            // Trailing * = mandatory, drawn crimson (not the dim placeholder);
                            // hidden until validation has been attempted.
                            val required = C.showErrors && placeholder.endsWith("*")
                            // For "Name*", this shows "Name*" in C.CritRed once C.showErrors is
                            // true, and "Name*" in C.Dim otherwise.
                            BasicText(
                                if (required) "${placeholder.dropLast(1)}*" else placeholder,
                                style = style.copy(color = if (required) C.CritRed else C.Dim),
                            )
                        }
                    }
                    // inner() is called whether or not the value is empty, so the editable text
                    // area is always present.
                    inner()
                }
            },
        )
    }
}
