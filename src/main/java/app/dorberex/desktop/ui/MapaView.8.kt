package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C
import app.dorberex.protocol.EncargoMapa
import app.dorberex.protocol.MapaNodo

@Composable
private fun NodoLote(n: MapaNodo, elegido: Boolean, mod: Modifier, onClick: () -> Unit) {
    // Selection shows as a 2dp green border instead of 1dp.
    Column(
        mod.clip(R.md).background(C.greenBg)
            .border(if (elegido) 2.dp else 1.dp, if (elegido) C.green else C.greenRing, R.md)
            .click(onClick, label = "Reparto ${n.titulo?.ifEmpty { null } ?: "sin título"}: ${n.k} de ${n.n} respondieron", hover = false).elegidoSem(elegido).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Reparto · ${n.titulo?.ifEmpty { null } ?: "sin título"}", style = T.rowTitle.copy(color = C.green, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${n.k}/${n.n} respondieron ›", style = T.meta.copy(color = C.green), maxLines = 1)
    }
}

@Composable
private fun NodoMas(n: MapaNodo, elegido: Boolean, mod: Modifier, onClick: () -> Unit) {
    // The same text is the visible caption and the click label.
    val texto = EncargoMapa.masTexto(n.n, n.abierta)
    // Keyed on elegido so a new lambda makes drawBehind redraw with the new colour; without the
    // key the stored lambda would keep the colour from the first selection state.
    val punteado = remember<DrawScope.() -> Unit>(elegido) {
        {
            // Borde discontinuo con la forma de R.md.
            val col = if (elegido) C.greenRing else C.text2
            val sw = 1.dp.toPx()
            val dash = 4.dp.toPx(); val gap = 4.dp.toPx()
            // The outline comes from R.md at the current size, so the dashes follow the same
            // rounded corners as the clip.
            drawOutline(R.md.createOutline(size, layoutDirection, this), col,
                style = Stroke(sw, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, gap))))
        }
    }
    Box(
        mod.clip(R.md).drawBehind(punteado)
            .click(onClick, label = texto, hover = false).elegidoSem(elegido).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(texto, style = T.callout.copy(color = C.text2), maxLines = 1, overflow = TextOverflow.Ellipsis) }
}
