package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

@Composable
fun TypingLine(text: String, modifier: Modifier = Modifier) {
    val on = rememberBlink(text)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(text, style = T.code.copy(color = C.text2))
        Spacer(Modifier.width(4.dp))
        // When off, the cursor turns transparent but keeps its size, so the row's width stays
        // fixed while it blinks.
        Box(Modifier.size(8.dp, 15.dp).background(if (on) C.green else Color.Transparent))
    }
}

@Composable
fun HRule(color: Color = C.border, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

@Composable
fun VRule(color: Color = C.border, modifier: Modifier = Modifier) {
    Box(modifier.width(1.dp).fillMaxHeight().background(color))
}

/** Draws a 1dp top edge behind the content. */
fun Modifier.edgeTop(shape: androidx.compose.ui.geometry.CornerRadius = androidx.compose.ui.geometry.CornerRadius.Zero) =
    drawBehind {
        val stroke = 1.dp.toPx()
        // The line is centred on its y, so stroke / 2 keeps the whole stroke inside the top edge.
        // shape.x, in pixels, trims both ends clear of the corners: width 200 with x 8 draws from
        // 8 to 192.
        drawLine(C.border, Offset(shape.x, stroke / 2), Offset(size.width - shape.x, stroke / 2), stroke)
    }
