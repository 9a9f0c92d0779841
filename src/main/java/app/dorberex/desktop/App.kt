package app.dorberex.desktop

import androidx.compose.ui.window.application

/** Starts the app: the shell (window, tray, menus) lives in `ComposableSingletons$MainKt`. */
fun main() = application(content = `ComposableSingletons$MainKt`.`lambda$343620975`)
