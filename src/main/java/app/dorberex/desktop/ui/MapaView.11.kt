package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.dorberex.desktop.AppState
import app.dorberex.protocol.Mapa
import app.dorberex.protocol.MapaAccion

// Botón de acción del mapa. Mientras el lote de la acción "pasar" se está
// mandando, el botón muestra "Mandando…" y queda deshabilitado.
@Composable
private fun MapaBoton(state: AppState, m: Mapa, key: String, a: MapaAccion) {
    // Only "pasar" with a lote can show sending; a lote absent from loteSending reads as null,
    // which counts as not sending.
    val sending = a.id == "pasar" && a.lote != null &&
        (state.loteSending[a.lote] == true)
    // Any other estilo falls back to Secondary.
    val kind = when (a.estilo) {
        "primario" -> BtnKind.Primary
        "peligro" -> BtnKind.Destructive
        else -> BtnKind.Secondary
    }
    val label = if (sending) "Mandando…" else a.label
    Btn(label, { state.mapaAccion(m, key, a) }, kind, BtnSize.Lg,
        enabled = a.habilitada && !sending, modifier = Modifier.fillMaxWidth())
}
