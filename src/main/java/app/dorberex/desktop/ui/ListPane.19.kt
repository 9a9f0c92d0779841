package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

// --------------------------------------------------------------------------
// RowShell — a row with selected / open states
// --------------------------------------------------------------------------

@Composable
private fun RowShell(
    open: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onDouble: () -> Unit,
    label: String,
    menu: () -> Unit,
    height: Dp,
    menuOpen: Boolean,
    content: @Composable () -> Unit,
) {
    // Row height is fixed by the caller. The open marker spans it minus 8dp at each end, so a 32dp
    // row gets a 16dp marker.
    Box(modifier = Modifier.fillMaxWidth().height(height)) {
        // 2dp open marker along the row's start edge.
        if (open) {
            // The marker covers 2–4dp from the start edge, inside the 6dp inset the row body
            // leaves, so the two never overlap.
            Box(
                Modifier
                    .padding(start = 2.dp, top = 8.dp, bottom = 8.dp)
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(C.green, R.full),
            )
        }
        Box(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp)
                .then(if (selected) Modifier.border(1.dp, C.faint, R.sm) else Modifier)
                .click(onClick, onDoubleClick = onDouble, role = Role.Button, selected = selected)
                .clearAndSetSemantics {
                    // Child semantics are cleared, so screen readers announce only this label and
                    // not any text inside content.
                    contentDescription = label
                    // Selection is set again on the replaced semantics.
                    this.selected = selected
                },
        ) {
            content()
        }
    }
}
