package app.dorberex.desktop.ui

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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.Mapa
import app.dorberex.protocol.MapaPlegado
import app.dorberex.protocol.plural

/**
 * Cabecera del mapa: título, leyenda de líneas, los dos filtros y el
 * resumen de la organización.
 */
@Composable
private fun MapaHeader(state: AppState, m: Mapa) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The legend row gets weight(1f), so it takes the leftover width and keeps both toggle
        // chips pushed to the right end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Mapa",
                style = T.largeTitle,
            )
            Spacer(Modifier.width(16.dp))
            // Leyenda: glifo de la línea, color y qué representa
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Leyenda("\u2501\u25b6", C.green, "encargo")
                Leyenda("\u2504", C.faint, "subagente")
                Leyenda("\u25ad", C.muted, "permiso")
            }
            // Los dos filtros del mapa
            ToggleChip(
                "Mostrar todas",
                state.mapaTodas,
                { state.mapaTodas = !state.mapaTodas },
            )
            Spacer(Modifier.width(8.dp))
            // Each chip inverts its AppState flag on every click.
            ToggleChip(
                "Mostrar subagentes",
                state.mapaSubs,
                { state.mapaSubs = !state.mapaSubs },
            )
        }
        // With no organization view selected, the summary is labelled "Personal".
        val org = state.orgView?.name ?: "Personal"
        val rep = m.conteo.enCurso
        // Joined with a middle dot; held to one line without an overflow setting, so extra text is
        // clipped.
        Text(
            listOf(
                org,
                plural(m.conteo.servidores, "servidor", "servidores"),
                plural(rep, "reparto en curso", "repartos en curso"),
            ).joinToString(" \u00b7 "),
            style = T.callout.copy(color = C.muted),
            maxLines = 1,
        )
        // Lo que quedó fuera del mapa, enumerado en una sola línea
        if (m.plegados.isNotEmpty()) {
            // Held to one line with an ellipsis, so a long list is cut off and the trailing names
            // are not shown.
            Text(
                "Sin nada en el mapa: " + m.plegados.joinToString(", ") {
                    // Archived entries get an "(archivado)" suffix; real ones show the bare name.
                    when (it) {
                        is MapaPlegado.Real -> it.doblaje.name
                        is MapaPlegado.Archivada -> "${it.doblaje.name} (archivado)"
                    }
                },
                style = T.meta.copy(color = C.faint),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
