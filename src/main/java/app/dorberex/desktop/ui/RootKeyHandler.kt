package app.dorberex.desktop.ui

import androidx.compose.ui.input.key.KeyEvent
import app.dorberex.desktop.AppState

/** Handler de teclas de la raíz: delega cada evento en `rootKey`. */
internal class RootKeyHandler(private val state: AppState) : (KeyEvent) -> Boolean {
    /**
     * Returns rootKey's result, which tells Compose whether the event was consumed.
     */
    override fun invoke(e: KeyEvent): Boolean = rootKey(state, e)
}
