/*
 * Returning true marks a key event as consumed. Key-up events, and keys that trigger no callback,
 * return false so that they keep propagating.
 */
package app.dorberex.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Key-down handling for a field: the caller's onKey first, then Enter (without Shift) and Escape. */
internal class FieldKeyHandler(
    private val onKey: ((KeyEvent) -> Boolean)?,
    private val onEnter: (() -> Unit)?,
    private val onEscape: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        if (onKey?.invoke(e) == true) return true
        return when {
            // Shift+Enter, and Enter when there is no onEnter, both fall through to false and
            // leave the key to the field itself.
            e.key == Key.Enter && !e.isShiftPressed && onEnter != null -> { onEnter(); true }
            e.key == Key.Escape && onEscape != null -> { onEscape(); true }
            else -> false
        }
    }
}
