package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.protocol.PreviewPort
import app.dorberex.protocol.Previews

/** Label of the front chip; a click toggles the session's front. */
@Composable
private fun FrontChipText(
    hint: Boolean, label: String, can: Boolean, open: Boolean,
    state: AppState, s: Session, color: Color,
) {
    // Stays clickable while the front is open even if opening isn't allowed, so it can still be
    // toggled.
    Text(
        (if (hint) "\u25cf " else "") + label,
        Modifier.click({ state.toggleFront(s) }, enabled = can || open, shape = R.xs),
        style = T.meta.copy(color = color), maxLines = 1,
    )
}

/** Label that opens the chip's menu; opening it also clears the hint stored under [k]. */
@Composable
private fun FrontChipMenuText(
    hint: Boolean, label: String, state: AppState, k: String, color: Color,
    menu: MutableState<Boolean>,
) {
    Text(
        (if (hint) "\u25cf " else "") + label + " \u25be",
        Modifier.click({ menu.value = true; state.frontHints.remove(k) }, shape = R.xs),
        style = T.meta.copy(color = color), maxLines = 1,
    )
}

/** Entries of the chip's menu: the main port's address, opening it, copying the address of an
 * open preview, and opening each other visible port. Every action closes the menu. */
@Composable
private fun ColumnScope.FrontChipMenuItems(
    state: AppState, s: Session, main: PreviewPort, can: Boolean,
    menu: MutableState<Boolean>,
) {
    // Only a preview whose state is "open" counts; otherwise this is null, the address falls back
    // to localhost and the copy entry is hidden.
    val op = state.previewOf(s, main.port)?.takeIf { it.state == "open" }
    // A disabled entry that only shows the address; port 3000 with no path gives
    // "localhost:3000/".
    MenuItem(op?.url ?: "localhost:${main.port}${main.path ?: "/"}", enabled = false) {}
    MenuItem("Abrir en el navegador", enabled = can) { menu.value = false; state.openPreview(s, main) }
    if (op != null) MenuItem("Copiar") { menu.value = false; copy(op.url) }
    // The main port is skipped because the entries above already cover it.
    for (p in Previews.visible(s.ports).filter { it.port != main.port }) {
        MenuItem("Abrir en el navegador  ${Previews.item(p)}", enabled = state.canOpenPreview(s, p.port)) {
            menu.value = false; state.openPreview(s, p)
        }
    }
}
