package app.dorberex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.EncargoGrant
import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.QuickCand

// MARK: - Desktop Encargar — the agent encargo

/**
 * Delegate work to an agent: pick a session, write what to do, set the limits and grant it
 * by Touch ID.
 */
@Composable
fun QuickSheet(state: AppState, close: () -> Unit) {
    val cands: List<QuickCand> = state.quickCands
    // Remembered without a key, so the first candidate is picked only once and later candidate
    // lists leave the pick alone.
    var chosen by remember { mutableStateOf(cands.firstOrNull()?.session?.id.orEmpty()) }
    // With none matching the chosen id the first candidate is shown; with no candidates the
    // sheet returns early and draws nothing.
    val s: Session = (cands.firstOrNull { it.session.id == chosen } ?: cands.firstOrNull())?.session ?: return
    var pedido by remember { mutableStateOf("") }
    var edited by remember { mutableStateOf(false) }
    val reuse: EncargoGrant? = state.lastGrant(s.id)
    // Keyed on the session id, so switching session drops edited limits and reseeds them from that
    // session's last grant, or from the defaults.
    var limits by remember(s.id) { mutableStateOf(reuse?.form ?: EncargoForm()) }
    // A different agent still working on something: the send button names it.
    val target: Session? = state.busyTarget(s.id)
    // The button warns only when a busy target exists and is not free.
    val free = target == null || state.isFree(target.id)
    var how by remember { mutableStateOf(!state.quickIntroWasSeen) }
    val ready = pedido.isNotBlank()
    val send = { if (reuse != null) state.quickAgain(s.id, reuse.hash, pedido) else state.quickSend(s.id, pedido, limits) }

    Sheet(
        close = close,
        footer = {
            Btn("Cancelar", close, BtnKind.Secondary, shortcut = "\u238b", enabled = !state.quickBusy)
            Btn(
                when {
                    // Order matters: a pending Touch ID prompt outranks every other label, and a
                    // busy target outranks the repeat-send label.
                    state.quickBusy -> "Esperando Touch ID\u2026"
                    target != null && !free ->
                        Encargo.texto("trabajando", mapOf("destino" to target.agent))!!
                    reuse != null -> EncargoQuick.againSend(s.agent)
                    else -> EncargoQuick.send("Touch ID")
                },
                { send() },
                BtnKind.Primary,
                shortcut = "\u2318\u21a9",
                enabled = ready && !state.quickBusy,
                icon = Icons.fingerprint,
            )
        },
    ) {
        if (how) {
            QuickIntro(onClose = {
                how = false
                state.quickIntroSeen()
            })
        }
        cands.forEach { c ->
            QuickCandRow(c, selected = c.session.id == s.id, onClick = { chosen = c.session.id })
        }
        // The request text is capped at 3500 characters.
        TextArea(value = pedido, onValueChange = {
            pedido = it.take(3500)
            edited = true
        })
        // Segmented works on strings, so each option is keyed by its integer's text and parsed
        // back with toInt.
        Line("Horas") { Segmented(EncargoApp.HORAS_OPTIONS.map { it.toString() to EncargoApp.horasLabel(it) }, limits.horas.toString(), { limits = limits.copy(horas = it.toInt()) }) }
        Line("M\u00e1ximo") { Segmented(EncargoApp.MAX_OPTIONS.map { it.toString() to it.toString() }, limits.max.toString(), { limits = limits.copy(max = it.toInt()) }) }
        Line("M\u00edn. por encargo") { Segmented(EncargoApp.MIN_OPTIONS.map { it.toString() to EncargoApp.minLabel(it) }, limits.minPorEncargo.toString(), { limits = limits.copy(minPorEncargo = it.toInt()) }) }
        Line("Consultas") { Segmented(EncargoApp.CONSULTAS_OPTIONS.map { it.toString() to it.toString() }, limits.consultas.toString(), { limits = limits.copy(consultas = it.toInt()) }) }
        // The note is capped at 140 characters.
        Field(value = limits.nota, onValueChange = { limits = limits.copy(nota = it.take(140)) })
        // A granted encargo closes the sheet.
        QuickTouchId(state, onResult = { ok ->
            if (ok) {
                // A failed result leaves the sheet open.
                state.quickFor = null
            }
        })
    }
}
