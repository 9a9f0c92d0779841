package app.dorberex.desktop.ui

import androidx.compose.ui.awt.ComposeDialog

import app.dorberex.desktop.NativeWebView

import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Al abrirse el diálogo, lo fija a la ventana principal. */
internal class FrontSideOpenedListener(
    private val dialog: ComposeDialog,
    private val main: Window,
) : WindowAdapter() {
    override fun windowOpened(e: WindowEvent?) {
        // Pinning waits until the dialog opens; FrontSideDisposable later calls the same pin with
        // false to release it.
        NativeWebView.pin(dialog, main, true)
    }
}
