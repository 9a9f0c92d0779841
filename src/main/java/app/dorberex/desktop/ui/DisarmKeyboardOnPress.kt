package app.dorberex.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Levanta el modo teclado ante cualquier click del mouse (en Initial pasa antes que los hijos). */
suspend fun AwaitPointerEventScope.disarmKeyboardOnPress() {
    // The loop ends only when the pointer scope is cancelled.
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // The event is not consumed, so children still get the click.
        if (ev.type == PointerEventType.Press) KeyboardMode.on = false
    }
}
