/*
 * Draws the host map from HostService.OyenteMapa's compact CAPAS result: a status line while
 * layers are null or empty, a flow of pills otherwise, and one PanelNodo when a pill is selected
 * and its level is already cached. The selected pill and the expand flag are local state. The
 * `gen` counter is the only key that makes the layers be read again.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.C
import app.dorberex.protocol.EncargoMapa
import app.dorberex.protocol.MapaNodo

/**
 * Sección "mapa del host": cada contenedor se muestra como una pastilla; al clicar una pastilla se abre
 * su panel.
 */
@Composable
fun MapaView() {
    val mapa = HostService.OyenteMapa
    // In this function `gen` changes only when the refresh button is pressed.
    var gen by remember { mutableStateOf(0) }                  // recomposición al llegar una respuesta
    var elegido by remember { mutableStateOf<String?>(null) }  // pastilla abierta; null = todas en cajitas
    // Keyed on `elegido`, so picking another pill, or going back, starts the panel collapsed
    // again.
    var expand by remember(elegido) { mutableStateOf(false) }
    // las capas llegan por la versión compacta; la pastilla abierta se busca entre los niveles ya traídos
    val capas = remember(gen) { mapa.get(EdgeProtocol.ModoMapa.CAPAS).capas }
    // Null when nothing is selected or the slot is not yet in `nivelesMemo`. In that case the
    // pills stay shown, with the chosen one marked.
    val capaElegida = remember(gen, elegido) { elegido?.let { mapa.nivelesMemo[EncargoMapa.Slot(it, EdgeProtocol.ModoMapa.CAPAS)] } }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                Text("MAPA DEL HOST", style = T.label.copy(color = C.muted))
                Text("cada contenedor σ con su firma, sus árboles y sus БД SQL/KV · json del agente edge",
                    style = T.body.copy(color = C.faint))
            }
            // `forzar()` runs before `gen++`, so the re-read keyed on `gen` happens after it.
            Btn("actualizar", color = C.greenBright, enabled = true) { mapa.forzar(); gen++ }
        }
        when {
            // Null layers mean no answer yet. An empty list is a real answer with nothing to show.
            capas == null ->
                Text("conectando con el agente…", style = T.body.copy(color = C.faint))
            capas.isEmpty() ->
                Column {
                    Text("ninguna J aplicable en σ0", style = T.body.copy(color = C.faint))
                    // The last error is shown, up to two lines, only when one is set.
                    if (mapa.ultimoError != null)
                        Text(mapa.ultimoError!!, style = T.meta.copy(color = C.faint), maxLines = 2)
                }
            // `onVolver` clears the selection and returns to the pill list.
            capaElegida != null -> PanelNodo(capaElegida, expand, onToggle = { expand = !expand }, onVolver = { elegido = null })
            else -> FlowRow(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A click stores the pill's `pastilla` key, and that key drives the lookup that
                // opens the panel.
                for (n in capas) Pastilla(n, elegido == n.pastilla, Modifier) { elegido = n.pastilla }
            }
        }
    }
}
