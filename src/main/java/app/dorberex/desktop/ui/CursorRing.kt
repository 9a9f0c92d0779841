package app.dorberex.desktop.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private class CursorRing(private val cursor: Boolean, private val ring: Color) : (ContentDrawScope) -> Unit {
    override fun invoke(drawWithContent: ContentDrawScope) {
        with(drawWithContent) {
            // Content is drawn first so the ring paints on top of it.
            drawWithContent.drawContent()
            if (cursor) {
                // Inset is 7dp per side horizontally and 1dp vertically. A 100dp-wide item gets an
                // 86dp-wide ring.
                val inset = 6.dp.toPx() + 1.dp.toPx()
                drawWithContent.drawRoundRect(
                    color = ring,
                    topLeft = Offset(inset, 1.dp.toPx()),
                    size = Size(drawWithContent.size.width - 2 * inset, drawWithContent.size.height - 2.dp.toPx()),
                    cornerRadius = CornerRadius(7.dp.toPx()),
                    style = Stroke(2.dp.toPx()),
                )
            }
        }
    }
}
