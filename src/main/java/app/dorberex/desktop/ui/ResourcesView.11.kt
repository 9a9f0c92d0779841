package app.dorberex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.desktop.agentLabel
import app.dorberex.protocol.Quota
import app.dorberex.protocol.QuotaView
import app.dorberex.protocol.Resources
import java.util.TimeZone

private fun quotaTick(tickDelegate: MutableState<Long>): Long = tickDelegate.value

private fun setQuotaTick(tickDelegate: MutableState<Long>, value: Long) {
    tickDelegate.value = value
}

// Maps a sample time onto the sparkline's x axis: the window ends at `end`
// on the right edge, clamped to [0, w].
private fun sparklineX(w: Float, end: Long, window: Long, at: Long): Float =
    (w * (1f - (end - at).toFloat() / window)).coerceIn(0f, w)

// Maps a percentage onto the sparkline's y axis, 0% at the bottom.
private fun sparklineY(h: Float, v: Double): Float =
    h - h * (v / 100).coerceIn(0.0, 1.0).toFloat()

// Watches the server's stats while the section is shown.
private fun resourcesSectionEffect(
    state: AppState,
    s: ServerState,
    effect: DisposableEffectScope,
): DisposableEffectResult {
    // Turns watching on each time the section enters composition; the dispose below turns it off
    // again, so every start is matched by a stop for the same server.
    state.watchStats(s, true)
    return effect.onDispose { state.watchStats(s, false) }
}

// Local time zone offset at `t`, in minutes.
private fun quotaOffsetMinutes(t: Long): Int = TimeZone.getDefault().getOffset(t) / 60000

private fun SemanticsPropertyReceiver.quotaDescription(
    q: Quota,
    v: QuotaView,
) {
    contentDescription = agentLabel(q.agent) + ": " + v.text
}

private fun SemanticsPropertyReceiver.meterDescription(
    label: String,
    pct: Double,
    detail: String,
) {
    contentDescription = label + " " + Resources.pct(pct) + ", " + detail
}

@Composable
fun KillSheet(state: AppState) {
    // With no pending request the sheet is not drawn at all.
    val killAsk = state.killAsk ?: return
    val target = killAsk.first
    val sig = killAsk.second
    // Keyed on state, so recompositions reuse one lambda. Closing clears the note too, so it does
    // not show on the next request.
    val close = remember(state) {
        {
            state.killAsk = null
            state.killNote = null
        }
    }
    // Only the "KILL" signal counts as forced; any other name gets the plain terminate title.
    val force = sig == "KILL"
    // Whether the server's elevated grant is still active.
    val server = state.serverOf(target.agentId)
    // An unknown server or no grant falls back to 0, which always reads as expired.
    val elevated = (server?.elevatedUntil ?: 0L) > System.currentTimeMillis()
    Sheet(
        title = if (force) "¿Forzar?" else "Terminar " + target.proc.label,
        onClose = close,
        width = 480.dp,
        verb = { killSheetLambda2(force, close, state, target, sig, this) },
        body = { killSheetLambda3(force, target, state, elevated, this) },
    )
}

@Composable
fun ProcsSheet(
    state: AppState,
    s: Session,
) {
    // Closing clears procsFor, which hides this sheet.
    val close = remember(state) { { state.procsFor = null } }
    val server = state.serverOf(s.agentId)
    val g = state.statsOf(s)
    Sheet(
        title = "Procesos",
        onClose = close,
        width = 600.dp,
        verb = { procsSheetLambda1(server, close, state, this) },
        body = { procsSheetLambda2(s, g, state, this) },
    )
}
