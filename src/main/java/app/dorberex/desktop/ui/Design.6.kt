package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.Job

/**
 * Hover tooltip around [content] showing [text], an optional [shortcut] and an optional [second] line.
 * In a headless environment it falls back to [ComposeTip]; otherwise pointer Enter/Move/Exit/Press
 * events over the wrapper drive the tip.
 */
@Composable
fun Tip(text: String, shortcut: String? = null, second: String? = null, content: @Composable () -> Unit) {
    // isHeadless is fixed for the life of the JVM, so this early return never changes which
    // remember calls run between recompositions.
    if (GraphicsEnvironment.isHeadless()) return ComposeTip(text, shortcut, second, content)
    val scope = rememberCoroutineScope()
    // One slot shared by the effect and all four handlers.
    val job = remember { mutableStateOf<Job?>(null) }
    // Read when a handler fires, so the latest text is always used.
    val lines = rememberUpdatedState(Triple(text, shortcut, second))
    // A per-composition token identifying this Tip.
    val token = remember { Any() }
    // Keyed on Unit, so it runs once when the Tip enters composition and disposes when it leaves.
    DisposableEffect(Unit) { tipEffect(token, job, this) }

    // All keys are remembered objects that never change, so each handler lambda is created once
    // and the pointer modifiers stay stable; new text reaches them through lines.
    val onEnter: suspend AwaitPointerEventScope.(PointerEvent) -> Unit = remember(token, scope, lines) {
        { event -> tipOnEnter(token, scope, job, lines, this, event) }
    }
    val onMove: suspend AwaitPointerEventScope.(PointerEvent) -> Unit = remember(token, scope, lines) {
        { event -> tipOnMove(token, scope, job, lines, this, event) }
    }
    // Exit and press take no scope or lines, so these handlers key on token alone.
    val onExit: suspend AwaitPointerEventScope.(PointerEvent) -> Unit = remember(token) {
        { event -> tipOnExit(token, job, this, event) }
    }
    val onPress: suspend AwaitPointerEventScope.(PointerEvent) -> Unit = remember(token) {
        { event -> tipOnPress(token, job, this, event) }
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
