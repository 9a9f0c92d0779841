package app.dorberex.desktop.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** El `pointerInput` del root del host: levanta el modo teclado ante cualquier pulsación. */
internal val pressDisarmHandler: PointerInputEventHandler =
    PointerInputEventHandler { awaitPointerEventScope { disarmKeyboardOnPress() } }
