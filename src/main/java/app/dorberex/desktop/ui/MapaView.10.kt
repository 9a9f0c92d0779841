package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.EncargoMapa
import app.dorberex.protocol.Mapa

// This file shows part of the MapaView top-level functions. This part draws the map panel
// and its detail, the stop-all notice and the action buttons.
// Used here, declared in other parts:
//   @Composable private fun MapaBoton(state: AppState, m: Mapa, key: String, a: MapaAccion)
//   @Composable fun MapaDetalleContent(state: AppState, d: MapaDetalle, onElegir: (String) -> Unit)
/**
 * Panel con el detalle de lo seleccionado en el mapa y sus acciones. Parar todo lleva
 * confirmación previa.
 */
@Composable
fun MapaPanel(state: AppState, m: Mapa, sel: String?, modifier: Modifier = Modifier) {
    // d is null both when nothing is selected and when detalle yields nothing for the selected
    // key.
    val d = sel?.let { EncargoMapa.detalle(m, it, state::tzOffsetAt) }
    Column(
        modifier
            .background(C.panel)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (d == null) {
            // Nodo "mas" seleccionado: ayuda de su columna; si no, texto fijo.
            val masNombre = m.nodos.firstOrNull { it.key == sel && it.tipo == "mas" }
                ?.let { mn -> m.columnas.firstOrNull { it.agentId == mn.agentId }?.name }
            // Falls back to the fixed text when the node isn't "mas" or no column matches its
            // agentId.
            Text(
                masNombre?.let { EncargoMapa.masAyuda(it) }
                    ?: "Elegí algo del mapa para ver el detalle.",
                style = T.callout.copy(color = C.muted),
            )
        } else {
            // Scrolleable para que el detalle siempre entre, aunque se achique la ventana.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Choosing a block goes through mapaElegirBloque, which is handed openIniciar as
                // its callback.
                MapaDetalleContent(state, d) { key -> state.mapaElegirBloque(key, state::openIniciar) }
            }
            // Nota visible bajo el detalle.
            state.mapaNote?.let { note ->
                Text(
                    note,
                    Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                    style = T.callout.copy(color = C.coral),
                )
            }
            // Motivo de la primera acción deshabilitada; si ya hay nota, no se repite.
            val motivo = d.acciones.firstOrNull { !it.habilitada && it.motivo != null }?.motivo
            // Only one of the note and the motive shows at a time; an existing mapaNote hides the
            // motive.
            if (motivo != null && state.mapaNote == null) {
                Text("No podés contestarle desde acá: $motivo.",
                    style = T.meta.copy(color = C.muted))
            }
            // Confirmación de "Parar todo".
            if (state.mapaParar == d.key) {
                // Shown only while mapaParar matches this detail's key, so selecting another node
                // hides the prompt without clearing mapaParar.
                Column(
                    Modifier.fillMaxWidth()
                        .clip(R.md)
                        .background(C.coralBg)
                        .border(1.dp, C.coralBorder, R.md)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "¿Parar todo? Se corta el permiso: nadie puede pedir más. " +
                            "Lo que ya están haciendo sigue en su pantalla.",
                        style = T.callout,
                    )
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Btn("Parar todo", {
                            // Usa el `lote` de la acción "parar", si viene.
                            val lote = d.acciones.firstOrNull { it.id == "parar" }?.lote
                            // lote stays null when there is no "parar" action or it carries none;
                            // mapaPararYa receives that null as is.
                            state.mapaPararYa(m, d.key, lote)
                        }, BtnKind.DestructiveFilled, BtnSize.Sm)
                        // Clearing mapaParar is what closes the prompt, since it only renders when
                        // mapaParar equals d.key.
                        Btn("No", { state.mapaParar = null }, BtnKind.Ghost, BtnSize.Sm)
                    }
                }
            }
            // Todas las acciones del detalle.
            d.acciones.forEach { MapaBoton(state, m, d.key, it) }
        }
    }
}
