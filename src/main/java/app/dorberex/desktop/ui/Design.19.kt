package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

// Borderless text field. It keeps its own TextFieldValue so the cursor survives recomposition and resyncs it when
// [value] changes from outside; focus changes are reported to the surrounding field sink under this field's owner.
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    style: TextStyle = LocalTextStyle.current,
    focus: FocusRequester? = null,
    onEnter: () -> Unit = {},
    onEscape: () -> Unit = {},
    onKey: (KeyEvent) -> Boolean = { false },
    singleLine: Boolean = true,
    enabled: Boolean = true,
) {
    val sink = LocalFieldSink.current
    // A stable identity across recompositions, used as this field's key in the sink.
    val owner = remember { Any() }
    // On leaving composition, report unfocused so the sink never keeps a removed field as focused.
    // With no sink, nothing is reported.
    DisposableEffect(sink, owner) { onDispose { sink?.set(owner, false) } }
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
                .onPreviewKeyEvent { ev ->
                    if (onKey(ev)) return@onPreviewKeyEvent true
                    // Only key-down acts, so one press runs onEnter or onEscape once. Key-up
                    // events pass through unconsumed.
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (ev.key) {
                        Key.Enter -> { onEnter(); true }
                        Key.Escape -> { onEscape(); true }
                        else -> false
                    }
                },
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
