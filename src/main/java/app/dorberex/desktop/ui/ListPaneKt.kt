package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

// Opens the row's context menu at a fixed position.
private fun openRowMenu(menuState: ContextMenuState) {
        // Zero radius gives an empty Rect from (180,30) to (180,30), so the menu is anchored at
        // one point.
        val radius = 0f
        val center = Offset(180f, 30f)
        menuState.status = ContextMenuState.Status.Open(
            Rect(center = center, radius = radius),
        )
    }
