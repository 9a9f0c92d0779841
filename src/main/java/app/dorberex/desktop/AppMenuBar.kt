package app.dorberex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import app.dorberex.desktop.ui.menuChord
import app.dorberex.desktop.ui.menuEnabled
import app.dorberex.desktop.ui.menuRun
import java.awt.event.KeyEvent

/** The menus in the bar's order; each lists the actions whose [Action.menu] it is. */
private val MENUS = listOf("Archivo", "Edición", "Visualización", "Ir", "Sesión", "Ayuda")

/** A chord as the menu shows and takes it: the key names of [Chord] back to their key codes. */
private fun shortcut(c: Chord) = KeyShortcut(
    Key(when (c.key) {
        "Enter" -> KeyEvent.VK_ENTER
        "Backspace" -> KeyEvent.VK_BACK_SPACE
        "Up" -> KeyEvent.VK_UP
        "Down" -> KeyEvent.VK_DOWN
        "Left" -> KeyEvent.VK_LEFT
        "Right" -> KeyEvent.VK_RIGHT
        "+" -> KeyEvent.VK_EQUALS
        "-" -> KeyEvent.VK_MINUS
        "." -> KeyEvent.VK_PERIOD
        "/" -> KeyEvent.VK_SLASH
        "[" -> KeyEvent.VK_OPEN_BRACKET
        "]" -> KeyEvent.VK_CLOSE_BRACKET
        // Letters and digits: the key code is the character itself.
        else -> c.key[0].code
    }),
    ctrl = c.ctrl, meta = c.meta, alt = c.alt, shift = c.shift,
)

/**
 * The window's menu bar (v2 UI): every action under its menu, with its chord, enabled only where
 * its chord would run it now. A click runs it; a chord typed on the keyboard has already run
 * through the key handling, so the menu skips it (menuRun). Permit and Reject go through their
 * chord, as if the card had been on screen for long. Off macOS, Ajustes and Acerca de live here
 * too (on macOS the app menu has them). Cerrar la ventana hides the window on macOS only, so off
 * macOS it is left out.
 */
@Composable
fun FrameWindowScope.AppMenuBar(state: AppState, windowState: WindowState) {
    MenuBar {
        for (menu in MENUS) Menu(menu) {
            if (menu == "Archivo" && !isMac) Item("Ajustes…", onClick = { state.settingsOpen = true })
            for (a in Action.entries) if (a.menu == menu && a != Action.OpenBackground && (isMac || a != Action.HideWindow)) Item(
                a.title,
                enabled = state.menuEnabled(a),
                shortcut = Action.chords[a]?.let(::shortcut),
                onClick = { if (a == Action.Permit || a == Action.Reject) state.menuChord(a) else state.menuRun(a) },
            )
            if (menu == "Ayuda") {
                Separator()
                Item("Ayuda de Dorberex", onClick = { state.openHelp() })
                if (!isMac) Item("Acerca de Dorberex", onClick = { state.aboutOpen = true })
            }
        }
        Menu("Ventana") {
            Item("Minimizar", onClick = { windowState.isMinimized = true })
            Item("Ampliar", onClick = {
                windowState.placement =
                    if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
            })
        }
    }
}
