package app.dorberex.desktop

import androidx.compose.ui.window.application

/** Starts the app: the shell (window, tray, menus) lives in `ComposableSingletons$MainKt`. */
fun main() {
    // Menus and popups open in windows of their own, so they show above the terminal's Swing panel.
    System.setProperty("compose.layers.type", "WINDOW")
    application(content = `ComposableSingletons$MainKt`.`lambda$343620975`)
}
