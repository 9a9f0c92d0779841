package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.MapaDetalle
import java.util.Locale
import kotlin.math.round

// Detail view of a map entry: its type, title, subtitle, rows, answers and text.
@Composable
fun MapaDetalleContent(state: AppState, d: MapaDetalle, onElegir: (String) -> Unit) {
    // Locale.ROOT keeps the uppercasing independent of the user's locale.
    Text(d.tipo.uppercase(Locale.ROOT), style = T.section.copy(color = C.muted))
    Text(
        d.titulo,
        style = T.title,
        modifier = Modifier.semantics { heading() },
    )
    if (d.sub.isNotEmpty()) {
        // Subtitles take their tono colour, except "libre", which uses text2.
        Text(
            d.sub,
            style = T.callout.copy(color = cadenaColor(d.tono).takeIf { d.tono != "libre" } ?: C.text2),
        )
    }
    // The rule and rows appear only when there is at least one row.
    if (d.filas.isNotEmpty()) {
        HRule()
        // A row's value is the first present of v, hora (formatted with the offset for that time)
        // or plata, and empty otherwise.
        d.filas.forEach { f ->
            val v = f.v
                ?: f.hora?.let { EncargoApp.hhmm(it, state.tzOffset(it)) }
                ?: f.plata?.let {
                    // Amount in cents, formatted as "units.cents"
                    val c = round(it * 100).toLong()
                    // Rounds to whole cents first, then splits them: 12.5 becomes 1250, shown as
                    // "12.50", and 3.07 becomes 307, shown as "3.07". padStart keeps the cents at
                    // two digits.
                    val s = "${c / 100}.${(c % 100).toString().padStart(2, '0')}"
                    "US${"$"}$s estimado"
                }
                ?: ""
            Row(verticalAlignment = Alignment.Top) {
                Text(f.k, style = T.callout.copy(color = C.muted), maxLines = 1)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the value all width left after the one-line key, aligned to the
                // end.
                Text(
                    v,
                    style = T.meta.copy(color = filaColor(f.tono), textAlign = TextAlign.End),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    // Tapping an answer passes its key to onElegir.
    d.respuestas.forEach { r ->
        Column(
            modifier = Modifier.fillMaxWidth().clip(R.md)
                .background(C.surface)
                .border(1.dp, C.border, R.md)
                .click(onClick = { onElegir(r.key) }, label = r.quien, focusable = false)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(r.quien, style = T.rowTitle.copy(fontWeight = FontWeight.Medium))
            Text(r.estado, style = T.meta.copy(color = cadenaColor(r.tono)))
        }
    }
    d.texto?.let {
        Text(
            it,
            style = T.meta.copy(color = C.text2),
            modifier = Modifier.fillMaxWidth().clip(R.md)
                .background(C.surface)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}
