package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.FrontLocal
import app.dorberex.desktop.NativeWebView
import app.dorberex.desktop.Session
import java.awt.Cursor
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

@Composable
fun FrontSide(state: AppState, s: Session) {
    // Only one of the two variants is composed at a time, so switching frontDetached discards
    // whatever the other one remembered.
    if (state.frontDetached) {
        FrontSideWindow(state, s)
    } else {
        FrontInside(state, s)
    }
}

@Composable
private fun FrontInside(state: AppState, s: Session) {
    // Width in dp, kept as a float so fractional drag steps add up; because it is remembered here,
    // it resets to 320 whenever the panel is detached and attached again.
    var width by remember { mutableStateOf(320f) }
    BoxWithConstraints(Modifier.fillMaxHeight()) {
        // maxWidth is in dp, so avail and width share units when both go to clampWidth on every
        // drag and every layout.
        val avail = maxWidth.value.toInt()
        val density = LocalDensity.current
        Row(Modifier.fillMaxHeight()) {
            // A 5 dp handle left of the panel; the drag delta arrives in pixels and is divided by
            // the density, so with density 2 a 40 px move to the left (d = -40) adds 20 dp,
            // starting from the clamped width so the step applies to the width actually shown, and
            // the result never drops below 320.
            Box(
                Modifier
                    .width(5.dp)
                    .fillMaxHeight()
                    .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                    .draggable(
                        rememberDraggableState { d ->
                            // Dragging the left edge to the left widens the panel.
                            width = (FrontLocal.clampWidth(width.toInt(), avail) - d / density.density)
                                .coerceAtLeast(320f)
                        },
                        Orientation.Horizontal,
                    )
            )
            // The panel is laid out at the clamped width, not at the stored one.
            FrontPanel(state, s, Modifier.width(FrontLocal.clampWidth(width.toInt(), avail).dp).fillMaxHeight())
        }
    }
}

@Composable
private fun FrontSideWindow(state: AppState, s: Session) {
    // Dialog width handed to FrontLocal.side; a change restarts the effect below.
    var width by remember { mutableStateOf(320) }
    // The listeners below are made again when the width changes, which places the dialog anew;
    // they read the width through this holder.
    val w by rememberUpdatedState(width)
    val main = state.window
    // create builds an undecorated dialog owned by the main window, and dispose releases it when
    // DialogWindow leaves the composition.
    DialogWindow(
        create = { ComposeDialog(main).apply { isUndecorated = true } },
        dispose = { it.dispose() },
    ) {
        val dialog = window
        // Keyed on width as well, so a width change removes the old listeners, registers new ones
        // and places the dialog again.
        DisposableEffect(main, dialog, width) {
            // Keeps the dialog docked beside the main window.
            val place = {
                val b = FrontLocal.side(FrontLocal.Box(main.x, main.y, main.width, main.height), w)
                if (dialog.bounds != Rectangle(b.x, b.y, b.w, b.h)) {
                    dialog.setBounds(b.x, b.y, b.w, b.h)
                }
            }
            // Placed at once so the dialog has its position before the main window first moves.
            place()
            val follow = object : ComponentAdapter() {
                override fun componentMoved(e: ComponentEvent?) = place()
                override fun componentResized(e: ComponentEvent?) = place()
            }
            val opened = object : WindowAdapter() {
                override fun windowOpened(e: WindowEvent?) {
                    NativeWebView.pin(dialog, main, true)
                }
            }
            main.addComponentListener(follow)
            dialog.addWindowListener(opened)
            // windowOpened fires only when the dialog opens, so this direct call covers an effect
            // that restarts after the dialog is already showing.
            NativeWebView.pin(dialog, main, true)
            // Removing both listeners keeps a restarted effect from stacking duplicate listeners
            // on main and dialog.
            onDispose {
                main.removeComponentListener(follow)
                dialog.removeWindowListener(opened)
            }
        }
    }
}

@Composable
private fun FrontPanel(
    state: AppState,
    s: Session,
    modifier: Modifier = Modifier,
) {
    val cfg = state.config
    // These states are remembered without keys, so they survive recomposition but reset when
    // FrontPanel leaves the composition, such as when FrontInside gives way to the detached
    // window.
    var historyFor by remember { mutableStateOf<FrontFile?>(null) }
    var quotaLine by remember { mutableStateOf("") }
    var activity by remember { mutableStateOf<String?>(null) }
    // In-place rename: which line is being edited and its draft name.
    var renaming by remember { mutableStateOf<FrontFile?>(null) }
    // The draft name starts empty and is read together with renaming.
    var renameTo by remember { mutableStateOf("") }
}
