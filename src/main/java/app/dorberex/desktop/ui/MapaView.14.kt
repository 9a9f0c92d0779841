package app.dorberex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.protocol.Mapa
import app.dorberex.protocol.MapaNodo
import app.dorberex.protocol.MapaPlegado

/**
 * Alterna el nodo y pide traerlo a la vista. El contador crece en cada
 * pedido, así que volver a pedir la misma clave también se atiende.
 */
private fun alternar(state: AppState, traer: MutableState<Pair<String, Int>?>, n: MapaNodo) {
    state.mapaAlternar(n.agentId)
    // With no earlier request the counter starts at 1.
    traer.value = n.key to ((traer.value?.second ?: 0) + 1)
}

/**
 * Desplaza los dos scrolls lo justo para que [e] quede a la vista, con
 * 24 px de margen. Sin viewport medido todavía no hace nada.
 */
private suspend fun aLaVista(hs: ScrollState, vs: ScrollState, density: Density, e: Elegible) {
    // Before the first layout a viewport size is 0, and every target would be measured against
    // nothing.
    if (hs.viewportSize <= 0 || vs.viewportSize <= 0) return
    with(density) {
        // Element coordinates are in dp and scroll positions in pixels, so both edges are
        // converted first.
        val x0 = e.x.dp.roundToPx()
        val x1 = (e.x + e.w).dp.roundToPx()
        val y0 = e.y.dp.roundToPx()
        val y1 = (e.y + e.h).dp.roundToPx()
        if (x0 < hs.value) {
            hs.animateScrollTo(x0 - 24)
        } else if (x1 > hs.value + hs.viewportSize) {
            // Scrolls so the right edge sits 24 px inside the viewport; e.g. x1 = 500 with a 300
            // px viewport gives 224.
            hs.animateScrollTo(x1 - hs.viewportSize + 24)
        }
        if (y0 < vs.value) {
            vs.animateScrollTo(y0 - 24)
        } else if (y1 > vs.value + vs.viewportSize) {
            vs.animateScrollTo(y1 - vs.viewportSize + 24)
        }
    }
}

private fun marcarFoco(self: MutableState<Boolean>, st: FocusState) {
    self.value = st.isFocused
}

private fun SemanticsPropertyReceiver.describirMapa(m: Mapa, titulo: String?) {
    contentDescription = "Mapa: " + m.conteo.sesiones + " sesiones en " + m.columnas.size +
        " servidores. Las flechas eligen; \u21a9 abre."
    stateDescription = titulo?.let { "Elegido: $it" } ?: "Nada elegido"
}

/** Elige la ventana [k], descarta el pedido de parar y la nota, y devuelve el foco al mapa. */
private fun elegir(state: AppState, focus: FocusRequester, k: String) {
    state.mapaSel = k
    state.mapaParar = null
    state.mapaNote = null
    // A failed focus request is ignored, so the selection made above still stands.
    runCatching { focus.requestFocus() }
}

private fun nombrePlegado(it: MapaPlegado): CharSequence =
    it.name + (if (it.offline) " (sin conexi\u00f3n)" else "")

private fun alternarEnLienzo(state: AppState, it: MapaNodo) {
    // Only toggles; unlike alternar, it asks for no scrolling.
    state.mapaAlternar(it.agentId)
}
