package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoQuick

private fun who(agent: String, label: String): String =
    "${Encargo.agentShort(agent)} · ${Encargo.clean(label, 40).ifEmpty { "sesión" }}"

/** Botón de encargo rápido. Solo se muestra si [AppState.quickOffered] lo permite; lo que propone
 *  es [AppState.quickChoice]. */
@Composable
fun QuickButtonRow(state: AppState, s: Session) {
    val c = state.quickChoice(s)
    if (!state.quickOffered(s, c)) return
    // Encargo ya escrito y aún pendiente: no se muestra la fila.
    val follow = state.quickFollows[s.key]
    // The row is hidden only when pending returns true. An unknown server or missing encargos
    // leaves it shown.
    if (follow != null && state.serverOf(s.agentId)?.encargos?.let {
            // Pending is judged against the current time at each composition.
            EncargoQuick.pending(follow, EncargoQuick.itemOf(follow, it), it.grants[follow.grantHash], System.currentTimeMillis())
        } == true) return
    val dest = c.pick?.session

    Column(Modifier.widthIn(max = 720.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Encargo.texto must return text for "boton" and "botonAyuda"; the !! throws otherwise.
        Btn(
            Encargo.texto("boton", mapOf("origen" to s.agent, "destino" to dest?.agent))!!,
            { state.askQuick(s) }, BtnKind.Secondary, icon = Icons.share
        )
        // Without a picked session, only the main button is offered.
        if (dest != null) {
            Spacer(Modifier.width(8.dp))
            Btn("Otra sesión…", { state.askQuick(s, "") }, BtnKind.Ghost, BtnSize.Sm)
        }
    }
    Text(Encargo.texto("botonAyuda", mapOf("destino" to dest?.agent))!!, style = T.meta)
    }
}
