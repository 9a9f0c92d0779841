package app.dorberex.desktop.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.FrontLocal
import app.dorberex.desktop.Session
import java.awt.Cursor

// Draggable divider beside the front panel; the clamped width is stored in the app state when the drag stops.
@Composable
private fun FrontInside(state: AppState, s: Session) {
    // Drag deltas arrive in pixels; dividing by density converts them to dp, so a 10 px drag at
    // density 2.0 widens the panel by 5 dp.
    val density = LocalDensity.current
    val avail = LocalContentWidth.current.value.toInt()
    // Seeded once from the app state; later changes to frontWidth are not picked up while this
    // stays composed.
    var width by remember { mutableStateOf(state.frontWidth.toFloat()) }
    // Clamped again on every composition because the available width can shrink without any drag.
    val shown = FrontLocal.clampWidth(width.toInt(), avail)
    Box(
        Modifier.width(5.dp).fillMaxHeight()
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .draggable(
                rememberDraggableState { d ->
                    width = FrontLocal.clampWidth((width + d / density.density).toInt(), avail).toFloat()
                },
                Orientation.Horizontal,
                onDragStopped = { state.frontWidth = FrontLocal.clampWidth(width.toInt(), avail) },
            ),
        contentAlignment = Alignment.Center,
    ) { VRule() }
    FrontPanel(state, s, Modifier.width(shown.dp).fillMaxHeight())
}
