package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

// A selectable filter chip with an optional icon and an optional clear action.
@Composable
fun Chip(
    text: String, on: Boolean, onClick: () -> Unit, onClear: (() -> Unit)? = null,
    icon: ImageVector? = null, modifier: Modifier = Modifier,
) {
    // Clipping before the background keeps the selected tint inside the R.sm corners. End padding
    // drops to 4dp when the 16dp clear box sits at the edge.
    Row(
        modifier
            .height(24.dp)
            .clip(R.sm)
            .then(
                if (on) Modifier.background(C.layerInk.copy(alpha = .14f))
                    .border(1.dp, C.text2, R.sm)
                else Modifier.border(1.dp, C.border2, R.sm)
            )
            .click(onClick)
            .padding(start = 8.dp, end = if (on && onClear != null) 4.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Ico(icon, if (on) C.text else C.muted, 12.dp)
        // One line with ellipsis keeps long labels within the fixed 24dp height.
        Text(
            text,
            style = T.buttonSm.copy(
                color = if (on) C.text else C.text2,
                fontWeight = if (on) FontWeight(600) else FontWeight(500),
            ),
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
        // The clear button replaces the chevron only while selected with onClear given; otherwise
        // the chevron shows, so one trailing icon always ends the chip.
        if (on && onClear != null) {
            Box(
                Modifier.size(16.dp).click(onClear, accessibilityLabel = "Quitar filtro $text", shape = R.xs),
                contentAlignment = Alignment.Center
            ) { Ico(Icons.close, C.text2, 10.dp) }
        } else {
            Ico(Icons.chevronDown, C.muted, 11.dp)
        }
    }
}
