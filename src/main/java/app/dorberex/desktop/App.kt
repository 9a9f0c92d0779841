package app.dorberex.desktop

import androidx.compose.ui.window.application

/** Starts the app: the shell (window, tray, menus) lives in [AppShell]. */
fun main() {
    // Menus and popups open in windows of their own, so they show above the terminal's Swing panel.
    System.setProperty("compose.layers.type", "WINDOW")
    application(content = AppShell.content)
}
