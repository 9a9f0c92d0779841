package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

/**
 * One legend entry: only the glyph takes the caller's color, while the label always uses C.muted,
 * so entries differ by glyph and color alone.
 */
@Composable
private fun Leyenda(glifo: String, color: Color, texto: String) {
    // Centering keeps the glyph level with its label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = glifo,
            style = T.meta.copy(color = color)
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = texto,
            style = T.meta.copy(color = C.muted)
        )
    }
}
