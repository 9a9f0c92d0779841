package app.dorberex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.awt.ComposeDialog

import app.dorberex.desktop.NativeWebView

import java.awt.Window

/** Se desmonta al cerrar: dejar de seguir al papá y soltarlo. */
internal class FrontSideDisposable(
    private val main: Window,
    private val follow: FrontSideFollowListener,
    private val dialog: ComposeDialog,
    private val opened: FrontSideOpenedListener,
) : DisposableEffectResult {
    /**
     * Undoes the setup: stops following the main window, drops the opened listener, and unpins the
     * dialog with false.
     */
    override fun dispose() {
        main.removeComponentListener(follow)
        dialog.removeWindowListener(opened)
        NativeWebView.pin(dialog, main, false)
    }
}
