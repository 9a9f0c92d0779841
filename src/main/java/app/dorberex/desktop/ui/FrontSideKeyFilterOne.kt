package app.dorberex.desktop.ui

import androidx.compose.ui.input.key.KeyEvent

/** No consume ninguna tecla. */
internal val frontSideKeyFilter: (KeyEvent) -> Boolean = { false }
