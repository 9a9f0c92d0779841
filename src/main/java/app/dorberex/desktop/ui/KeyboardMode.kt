package app.dorberex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Modo teclado: apagado al empezar. Solo vive en esta sesión.
 */
object KeyboardMode {
    /**
     * Backed by Compose state, so readers recompose when it changes; starts false on every run.
     */
    var on by mutableStateOf(false)
}
