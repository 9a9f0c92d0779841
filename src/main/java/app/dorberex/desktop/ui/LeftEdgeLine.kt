package app.dorberex.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

private object LeftEdgeLine : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        with(drawBehind) {
            // A 2dp stroke centred at x = 2dp covers 1dp to 3dp, so it stays inside the left edge.
            drawBehind.drawLine(
                color = C.green.copy(alpha = 0.5f),
                start = Offset(2.dp.toPx(), 0f),
                end = Offset(2.dp.toPx(), drawBehind.size.height),
                strokeWidth = 2.dp.toPx(),
            )
        }
    }
}
