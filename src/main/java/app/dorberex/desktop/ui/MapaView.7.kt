package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.C
import app.dorberex.protocol.EncargoMapa
import app.dorberex.protocol.MapaNodo

/**
 * Sets selected only when chosen; unchosen nodes leave it unset rather than false.
 */
private fun Modifier.elegidoSem(elegido: Boolean): Modifier =
    semantics { if (elegido) selected = true }

/** Tarjeta de una sesión dentro del mapa. */
@Composable
private fun NodoSesion(n: MapaNodo, elegido: Boolean, mod: Modifier, onClick: () -> Unit) {
    // Borde verde si está elegido, coral si pide atención, neutro en otro caso.
    val borde = if (elegido) {
        // Chosen takes precedence over needing attention.
        Modifier.border(2.dp, C.green, R.md)
    } else if (n.necesita) {
        Modifier.border(1.dp, C.coralBorder, R.md)
    } else {
        Modifier.border(1.dp, C.border2, R.md)
    }
    // Order matters: clip comes before background so the fill follows the R.md corners, the border
    // draws over the fill, and padding comes last so the click area includes it.
    Row(
        mod
            // Una sesión fantasma se muestra atenuada.
            .alpha(if (n.fantasma != null) 0.6f else 1f)
            .clip(R.md)
            .background(C.surface)
            .then(borde)
            .click(onClick, label = n.label + ": " + EncargoMapa.linea(n))
            .elegidoSem(elegido)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sin agente conocido se muestra el icono de claude.
        AgentIcon(n.agent ?: "claude", 18.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the rest of the row, so long text is ellipsized instead
        // of widening the row.
        Column(Modifier.weight(1f)) {
            Text(
                n.label.orEmpty(),
                style = T.rowTitle.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                EncargoMapa.linea(n),
                style = T.meta.copy(color = cadenaColor(n.linea?.tono)),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
