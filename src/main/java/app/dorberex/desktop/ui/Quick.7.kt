package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.Session
import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoGrant
import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.QuickCand
import app.dorberex.protocol.QuickGate
import kotlin.collections.listOf
import kotlin.collections.mapOf

@Composable
private fun ColumnScope.quickSheetContent(
    s: Session,
    reuse: EncargoGrant?,
    chosen: MutableState<String?>,
    listos: List<QuickCand>,
    resto: List<QuickCand>,
    sel: QuickCand?,
    target: Session?,
    pedido: MutableState<String>,
    edited: MutableState<Boolean>,
    limits: MutableState<LimitsState>,
    changing: MutableState<Boolean>,
    more: MutableState<Boolean>,
    preview: MutableState<Boolean>,
    whatIs: MutableState<Boolean>,
    how: MutableState<Boolean>,
    state: AppState,
    gate: QuickGate,
    srv: ServerState?,
    originFree: Boolean,
    clipboard: ClipboardManager,
    tope: Int,
    hasta: String,
    left: Int,
    delimiter: String,
    inicio: Boolean,
    hastaMs: Long,
) {
    // With no grant to reuse, the intro cards appear until they have been acknowledged. After that
    // only this link shows, and it reopens the cards through how. Reusing a grant shows neither.
    if (reuse == null && state.prefs.encargosIntro && !how.value) {
        Link("¿Cómo funciona?") { how.value = true }
    } else if (reuse == null) {
        // With no target chosen yet, the intro is worded for "codex" as the receiving agent.
        for ((titulo, cuerpo) in EncargoQuick.intro(s.agent, target?.agent ?: "codex")) {
            Column(
                Modifier.fillMaxWidth().clip(R.md).background(C.surface).padding(10.dp),
            ) {
                Text(titulo, style = T.rowTitle)
                Text(cuerpo, style = T.callout)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Vos no copiaste ni pegaste nada.", modifier = Modifier.weight(1f), style = T.meta)
            Btn("Entendido", {
                // Saving encargosIntro and resetting how means later sheets start on the link
                // instead of the cards.
                state.prefs = state.prefs.copy(encargosIntro = true); state.savePrefs(); how.value = false
            }, BtnKind.Secondary, BtnSize.Sm)
        }
    }

    // The server's saved name is preferred, and the raw s.server stands in when there is no saved
    // entry.
    val gateText = EncargoQuick.gateText(gate, srv?.saved?.name ?: s.server)
    if (gateText != null && reuse == null) {
        Text(gateText, style = T.callout.copy(color = C.amber))
        // Only the Off gate offers the admin message. Other gates show their text alone.
        if (gate == QuickGate.Off) Btn("Copiar mensaje para un admin", {
            clipboard.setText(AnnotatedString(EncargoQuick.adminAsk(srv?.saved?.name ?: s.server)))
            state.okNote = "✓ Copiado"
        }, BtnKind.Secondary, BtnSize.Sm)
    }

    SectionTitle("¿Quién lo revisa?")
    // With no ready candidate, opening an agent is offered only for a new grant that quickCanOpen
    // allows.
    if (listos.isEmpty()) {
        Text(EncargoQuick.noFree(s.project), style = T.callout)
        state.quickOpenAgent(s)?.let { agent ->
            if (reuse == null && state.quickCanOpen(s)) {
                // busy marks an open in flight for this session. Any open in flight, even for
                // another session, disables the button through quickOpening != null.
                val busy = state.quickOpening == s.key
                Btn(
                    label = if (busy) EncargoQuick.opening(agent.id)
                            else EncargoQuick.openLabel(agent.id, s.agent, s.cwd),
                    onClick = { state.quickOpen(s, agent) },
                    kind = BtnKind.Secondary,
                    enabled = state.quickOpening == null,
                )
            }
        }
    } else {
        // Una fila con scroll lateral.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (c in listos) {
                // The highlight follows target, not chosen, so a click shows as selected only once
                // the caller resolves chosen into target.
                val on = c.session.id == target?.id
                Column(
                    Modifier.clip(R.md)
                        .background(if (on) C.greenBg else C.surface)
                        .border(1.dp, if (on) C.green else C.border, R.md)
                        .click({ chosen.value = c.session.id }, role = who(c.session.agent, c.session.title), selected = on, shape = R.md)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AgentIcon(c.session.agent, 14.dp); Spacer(Modifier.width(6.dp))
                        Text(who(c.session.agent, c.session.title), style = T.body, maxLines = 1)
                    }
                    Text(EncargoQuick.chipSub(c), style = T.meta.copy(color = C.green), maxLines = 1)
                }
            }
        }
    }
    // bypassWhy takes precedence over restReason. A chosen id that no longer resolves to sel gets
    // its own warning, and an empty or null id shows nothing.
    if (sel != null && !sel.listo)
        Text("${who(sel.session.agent, sel.session.title)}: ${bypassWhy(sel.session) ?: EncargoQuick.restReason(sel)}",
            style = T.callout.copy(color = C.amber))
    else if (sel == null && !chosen.value.isNullOrEmpty())
        Text("La sesión elegida ya no está: elegí otra.", style = T.callout.copy(color = C.amber))

    if (resto.isNotEmpty()) {
        Link(if (more.value) "Ver menos" else EncargoQuick.seeMore(resto.size)) { more.value = !more.value }
        if (more.value) for (c in resto) {
            Text("${who(c.session.agent, c.session.title)}: ${bypassWhy(c.session) ?: EncargoQuick.restReason(c)}",
                style = T.callout)
            // The hooks hint is shown only for sessions that are not live and carry no block,
            // because a block already states its own reason.
            if (!c.vivo && c.block == null)
                Text("Cómo conectarlo: en el servidor, corré dorberex hooks install y abrí esa sesión de nuevo.",
                    style = T.caption)
        }
    }

    // The request, preview and limits appear only once sel and target are both set.
    if (sel != null && target != null) {
        SectionTitle("¿Qué le pedís?")
        Box(Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(R.sm)
            .background(C.surface).border(1.dp, C.border, R.sm).padding(8.dp), contentAlignment = Alignment.TopStart) {
            Field(pedido.value, { pedido.value = it; edited.value = true }, "¿Qué le pedís?", Modifier.fillMaxWidth(), singleLine = false)
        }
        // Going past tope only turns the counter coral. The text is not cut here.
        Text("${pedido.value.length}/$tope", modifier = Modifier.align(Alignment.End),
            style = T.caption.copy(color = if (pedido.value.length > tope) C.coral else C.muted))
        if (EncargoQuick.unpushed(sel.relacion, s.git))
            Text(Encargo.texto("sinSubir", mapOf("origen" to s.agent, "destino" to target.agent))!!,
                style = T.callout.copy(color = C.amber))
        Link(EncargoQuick.preview(s.agent)) { preview.value = !preview.value }
        if (preview.value) {
            // A reused grant builds its kickoff from the hasta string. A new grant builds it from
            // hastaMs plus the local time-zone offset and whether inicio is set.
            val pv = if (reuse != null) EncargoQuick.kickoff(target.id, target.agent, target.title,
                    pedido.value, hasta, left, delimiter, s.agent)
                    else EncargoQuick.sheetKickoff(inicio, target.id, target.agent, target.title, target.name,
                    target.project, pedido.value, hastaMs, state.tzOffset(hastaMs),
                    left, delimiter, s.agent)
            // The pair carries the text first and an error second. A null text shows the error in
            // coral, and if both are null nothing is shown.
            Text(pv.first ?: pv.second ?: "",
                modifier = Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp),
                style = T.code.copy(color = if (pv.first != null) C.text2 else C.coral))
        }
        // The !! throws if texto returns null for "autoriza". The line quotes limits.max, so edits
        // to the limits show up here at once.
        val linea = if (reuse != null) EncargoQuick.againText(s.agent, left, hasta)
            else Encargo.texto("autoriza", mapOf("origen" to s.agent, "destino" to target.agent,
                "label" to target.title, "hasta" to hasta, "max" to limits.value.max))!!
        Text(linea, style = T.callout.copy(color = C.text2))
        // Preferences are checked against the origin session's agentId only.
        if (reuse == null && state.prefsGo(listOf(s.agentId)))
            Text("Van tus preferencias", style = T.callout.copy(color = C.green))
        if (reuse == null && gate == QuickGate.Recibir) {
            Text(Encargo.texto("recibir")!!, style = T.callout.copy(color = C.text2))
            if (whatIs.value)
                Text("Deja que otras sesiones con un permiso tuyo les escriban a las de este servidor. Nunca les aceptan permisos. Lo apagás en la ficha del servidor.",
                    style = T.caption)
        }
        if (reuse == null) {
            Row {
                Link("Cambiar límites") { changing.value = !changing.value }
                if (gate == QuickGate.Recibir) {
                    Spacer(Modifier.width(12.dp))
                    Link("¿Qué es?") { whatIs.value = !whatIs.value }
                }
            }
        }
        // Una línea por límite.
        if (changing.value && reuse == null) {
            // The duration field marks limits.mal as an error. The 6h cap in the label is text
            // only and is not enforced in this function.
            Line("Hasta cuándo") {
                Box(Modifier.width(92.dp)) { Field(limits.value.cuando, { v -> limits.value = limits.value.copy(cuando = v) }, "6h", error = limits.value.mal) }
                Spacer(Modifier.width(6.dp))
                Text("(máx. 6h)", style = T.meta)
            }
            Line("Cuántos pedidos") {
                // The request count is read-only, and its change handler ignores input.
                Box(Modifier.width(60.dp)) { Field(limits.value.max.toString(), {}, read = true) }
                Spacer(Modifier.width(6.dp)); Text("(máx. 5)", style = T.meta)
            }
            Line("Cada uno, hasta") {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(Encargo.texto("capInfo", mapOf("hasta" to limits.value.cuando,
                        "max" to limits.value.max, "peso" to "peso ${Fmt.n(limits.value.usd)} por pedido"))!!,
                        style = T.meta)
                }
            }
            // With no nota set, the line falls back to consultasOff.
            Line("Consultas") { Text("${limits.value.nota ?: EncargoQuick.consultasOff}", style = T.meta) }
            // El campo de nota solo aparece si el servidor lo admite.
            if (srv?.encargos?.notaReady == true) {
                Box(Modifier.fillMaxWidth().clip(R.sm).background(C.surface).border(1.dp, C.border, R.sm)
                    .padding(8.dp), contentAlignment = Alignment.TopStart) {
                    Field(
                        limits.value.nota ?: "",
                        { v -> limits.value = limits.value.copy(nota = v) },
                        "Nota para el agente (opcional)",
                        Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // The unlock note appears only for a new grant without inicio when quickLocked reports the
        // session as locked.
        if (reuse == null && !inicio && state.quickLocked(s))
            Text(Encargo.texto("sinInicio", mapOf("bio" to "Touch ID", "origen" to s.agent))!!,
                style = T.caption)
    }

    if (!originFree)
        Text(EncargoQuick.originBusy(s.agent), style = T.callout.copy(color = C.amber))
    state.quickNote?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    // Retry stays visible while this session has an unsent entry. A successful resend clears
    // state.upto, and the button is disabled while quickBusy is set.
    if (state.quickUnsent[s.key] != null)
        Btn("Reintentar", { state.quickResend(s) { ok -> if (ok) state.upto = null } }, BtnKind.Secondary, enabled = !state.quickBusy)
}
