package app.dorberex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.dorberex.desktop.AppState
import app.dorberex.protocol.Mapa
import kotlinx.coroutines.delay

@Composable
fun MapaView(
    state: AppState,
    modifier: Modifier = Modifier,
) {
    // Tick que incrementa tras cada recargarMapa() — fuerza re-memo del m.
    var tick by remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        // Un solo timer cada 30s que llama recargarMapa().
        while (true) {
            // Delay comes first: the first reload runs 30s after entering composition.
            delay(30_000)
            state.recargarMapa()
            // Bumped only after recargarMapa() returns, so the new map is read once the reload
            // ends.
            tick = tick + 1
        }
    }

    MapaScreen(state, rememberMapa(state, tick), modifier)
}

@Composable
fun rememberMapa(state: AppState, tick: Int = 0): Mapa {
    // Keyed on tick, so a fresh derivedStateOf calls state.mapa() again after each reload, even if
    // mapa() reads no snapshot state.
    val m by remember(tick) { derivedStateOf { state.mapa() } }
    return m
}
