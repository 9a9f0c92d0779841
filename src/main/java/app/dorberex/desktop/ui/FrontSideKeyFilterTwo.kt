package app.dorberex.desktop.ui

import androidx.compose.ui.input.key.KeyEvent

/** No consume ninguna tecla. */
internal val frontSideKeyEventFilter: (KeyEvent) -> Boolean = { false }
