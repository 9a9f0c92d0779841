package app.dorberex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.window.DialogWindow
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import java.awt.Dialog
import java.awt.Window

/**
 * Defaults to null, so FrontSideWindow shows nothing unless an ancestor provides the owner window.
 */
private val LocalAwtWindow: ProvidableCompositionLocal<Window?> = compositionLocalOf { null }
/**
 * Defaults to true, so the dialog is shown when no ancestor provides visibility.
 */
private val LocalMainVisible: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// Shows the front-side panel as a borderless, modeless AWT dialog owned by the main window.
@Composable
private fun FrontSideWindow(state: AppState, s: Session) {
    // The dialog needs an owner, so without one nothing is composed.
    val main = LocalAwtWindow.current ?: return
    // Reads state.frontWidth once; later changes to it are not picked up here.
    val frontWidth = remember { mutableStateOf(state.frontWidth) }
    val w = rememberUpdatedState(frontWidth.value)
    // The popup is only visible while the main window is.
    val mainVisible = LocalMainVisible.current

    // Both key handlers return false, so no key event is consumed here.
    DialogWindow(
        visible = mainVisible,
        onPreviewKeyEvent = { false },
        onKeyEvent = { false },
        create = {
            // Modeless, so the dialog does not block the main window.
            ComposeDialog(main, Dialog.ModalityType.MODELESS).apply {
                isUndecorated = true
                isResizable = false
                title = "Front local"
                // Closing the dialog from the OS does nothing.
                defaultCloseOperation = javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE
            }
        },
        dispose = { it.dispose() },
        content = { dialogContent(main, w, frontWidth, state, s, this) },
    )
}
