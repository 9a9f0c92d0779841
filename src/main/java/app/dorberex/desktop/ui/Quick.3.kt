package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.desktop.parseIsoMs
import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.QuickFollow
import app.dorberex.protocol.StepAction
import app.dorberex.protocol.StepMark
import app.dorberex.protocol.permissionBlock
import app.dorberex.protocol.permissionCommand
import kotlinx.coroutines.delay

/**
 * Nothing is drawn when the session's agent has no server or no encargos.
 */
@Composable
fun QuickFollowCard(state: AppState, s: Session, f: QuickFollow) {
    // El seguimiento lo decide EncargoQuick.follow: el reloj solo entra en ticks.
    val ss = state.serverOf(s.agentId)?.encargos ?: return
    // `item` may be null. Then no answer is shown.
    val item = EncargoQuick.itemOf(f, ss)
    // Current time in ms, refreshed once a second by the effect below. The clock restarts when
    // `grantHash` changes.
    val dec = remember(f.grantHash) { mutableLongStateOf(System.currentTimeMillis()) }
    // El registro sale de los grants por el grantHash del seguimiento.
    val reg = ss.grants[f.grantHash]
    // El comando del permiso sale del terminal, solo mientras la vida es "permission".
    val comando = if (s.live == "permission") termLines(state, s)?.let(::permissionBlock)?.let(::permissionCommand) else null
    // The time zone offset is taken at the same `dec` instant, so the dates and the clock agree.
    val seg = EncargoQuick.follow(
        seguido = f,
        agente = s.agent,
        vida = s.live,
        depSinceMs = parseIsoMs(s.liveSince),
        item = item,
        reg = reg,
        nowMs = dec.longValue,
        offsetMin = state.tzOffset(dec.longValue),
        prompt = s.prompt,
        comando = comando,
    )
    // The loop reads the `seg` captured when the effect launched, so it never sees `over` change
    // by itself. Since `seg.over` is a key, the effect restarts when it changes. Once it is true
    // the loop doesn't run and the clock stops.
    LaunchedEffect(f.grantHash, seg.over) {
        // El reloj corre mientras el seguimiento no haya terminado.
        while (!seg.over) { delay(1000); dec.longValue = System.currentTimeMillis() }
    }
    // Por defecto, cerrado cuando está replegado: un clic muestra los pasos.
    var expandido by remember(f.grantHash, seg.folded) { mutableStateOf(!seg.folded) }
    Column(
        Modifier.widthIn(max = 720.dp).fillMaxWidth()
            .clip(R.md).background(C.surface).border(1.dp, C.border, R.md).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Título del seguimiento; replegado, el renglón lleva el título de cierre y el enlace
        // para desplegar.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (seg.folded) "✓ ${seg.foldedTitle}" else seg.title,
                Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = T.rowTitle,
            )
            if (seg.folded) {
                // The toggle lives only until `grantHash` or `seg.folded` changes. Then it resets
                // to showing the steps only when the follow is not folded.
                Link(if (expandido) "Ver menos" else "Ver respuesta") { expandido = !expandido }
            }
        }
        // Los pasos salen del seguimiento: cada uno lleva su verbo cuando indica una acción.
        if (expandido) for (paso in seg.steps) {
            val (ico, col) = when (paso.mark) {
                StepMark.Done -> "✓" to C.green
                StepMark.Now -> "●" to C.green
                StepMark.Wait -> "○" to C.muted
                StepMark.Warn -> "●" to C.amber
                StepMark.End -> "■" to C.muted
            }
            Row(verticalAlignment = Alignment.Top) {
                Text(ico, Modifier.width(16.dp), style = T.callout.copy(color = col))
                // El texto del paso en espera va atenuado; la ayuda, debajo.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        paso.text, style = T.callout.copy(
                            color = if (paso.mark == StepMark.Wait) C.muted else C.text2,
                        ),
                    )
                    paso.help?.let { Text(it, style = T.caption) }
                }
                paso.action?.let { accion ->
                    // Solo aceptar va como botón primario.
                    Btn(paso.actionLabel ?: "", {
                        when (accion) {
                            StepAction.Accept -> state.act(s, "accept")
                            StepAction.Terminal -> state.openSession(s, "terminal")
                            // If no session matches the agent and destination, the click does
                            // nothing.
                            StepAction.Open -> state.sessions.firstOrNull { it.agentId == f.agentId && it.id == f.dest }?.let(state::openSession)
                        }
                    }, if (accion == StepAction.Accept) BtnKind.Primary else BtnKind.Secondary, BtnSize.Sm)
                }
            }
        }
        // Desplegado, la respuesta va bajo el aviso del dato, acotada a seis líneas.
        if (expandido) item?.answer?.let { a ->
            Text(Encargo.texto("dato", mapOf("origen" to s.agent, "destino" to f.destAgent))!!, style = T.caption.copy(color = C.amber))
            // Long answers are cut to six lines with an ellipsis.
            Text(a, style = T.body.copy(color = C.text2), maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
        seg.footer?.let { Text(it, style = T.caption) }
        // Encargos que este equipo recibe, con el apagado cuando la vista permite configurarlo.
        state.serverOf(s.agentId)?.let { srv ->
            EncargoQuick.recibiendo(ss, state::tzOffset)?.let { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r, Modifier.weight(1f), style = T.caption)
                // The off link appears only when the org view may configure that server's agent.
                if (EncargoApp.canConfigure(state.orgView, srv.saved.agentId)) {
                    Link(Encargo.texto("apagar")!!) { state.setReceive(srv, false) }
                }
            }
            }
        }
        // Terminado el seguimiento: volver a pedir, o pedir más si el contador se agotó con el
        // permiso aún vigente.
        if (seg.over && EncargoQuick.againOffered(reg, s.live, dec.longValue)) {
            // This asks again with the same `grantHash`. "Dar más" below omits it.
            Btn(EncargoQuick.otherAsk(f.destAgent), { state.askQuick(s, f.dest, f.grantHash) }, BtnKind.Secondary, BtnSize.Sm)
        } else if (seg.over && reg != null && EncargoQuick.exhausted(reg) && reg.exp > dec.longValue && state.quickOffered(s)) {
            Btn("Dar más", { state.askQuick(s, f.dest) }, BtnKind.Secondary, BtnSize.Sm)
        }
    }
}
