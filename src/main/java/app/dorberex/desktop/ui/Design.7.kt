package app.dorberex.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A hover tooltip drawn just below the cursor, shown after a 600 ms delay.
 * [shortcut] and [second], when non-blank, render beside [text].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ComposeTip(
    text: String,
    shortcut: String,
    second: String,
    content: @Composable () -> Unit,
) {
    TooltipArea(
        tooltip = {
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(P.cyan)
                    .border(1.dp, P.onette, RoundedCornerShape(8.dp))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            ) {
                // Pieces read label, shortcut, then second; spacedBy puts 6 dp only between pieces
                // actually emitted, so all three give two gaps (12 dp) and the label alone gives
                // none.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text, color = P.onette, fontFamily = QuickSand, fontSize = 11.sp)
                    // Whitespace-only values count as blank and are left out entirely, so they
                    // leave no empty slot or stray gap.
                    if (shortcut.isNotBlank()) {
                        // The shortcut alone uses the monospace family, setting key names apart
                        // from the label.
                        Text(shortcut, color = P.onette, fontFamily = Mono, fontSize = 10.sp)
                    }
                    if (second.isNotBlank()) {
                        Text(second, color = P.onette, fontFamily = QuickSand, fontSize = 10.sp)
                    }
                }
            }
        },
        delayMillis = 600,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 18.dp)),
        content = content,
    )
}
