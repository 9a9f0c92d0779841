/*
 * Two sheets for servers. `PairSheet` parses a pasted pairing code and, when it parses, adds a
 * saved server built from its hub, agent id, key, name and org; a parse failure shows the
 * exception's message. `ApprovalSheet` shows one server's pending access approval with a countdown
 * ticking once a second to its expiry. Once the approval is denied or expired, it offers to ask
 * again through `requestAccess`. Closing it drops the approval and any retry waiting on this
 * server.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.SavedServer
import app.dorberex.desktop.ServerState
import app.dorberex.protocol.PairingCode
import kotlinx.coroutines.delay

/** «Agregar servidor»: pegar el código que el servidor muestra al instalarse. La hoja se cierra sola
 *  cuando el servidor queda agregado (Sheets mira pairOk). */
@Composable
fun PairSheet(state: AppState, close: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Parse errors become the shown message, with a fallback text when the exception carries none.
    // The trailing `Unit` makes the lambda a `() -> Unit` for the button, Enter and ⌘↩.
    val add = {
        runCatching { PairingCode.parse(code) }
            .onSuccess { p -> error = null; state.addServer(SavedServer(p.hub, p.agentId, p.agentNoisePublic, p.name, p.org)) }
            .onFailure { error = it.message ?: "código incompleto o mal copiado" }
        Unit
    }
    Sheet(
        title = "Agregar servidor",
        onClose = close,
        width = 500.dp,
        footer = {
            Btn("Cancelar", close, BtnKind.Secondary, key = "\u238b")
            Btn("Agregar", add, BtnKind.Primary, key = "\u2318\u21a9", enabled = code.isNotBlank())
        },
        onSubmit = add,
    ) {
        Text(
            "Pegá el código que muestra el servidor al instalarlo. Lo que ves viaja cifrado entre esta " +
                "computadora y el servidor.",
            style = T.body.copy(color = C.text2),
        )
        Field(
            code, { code = it; error = null }, "${PairingCode.PREFIX}\u2026",
            Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp),
            mono = true, focus = focus, onEnter = add,
        )
        error?.let { Text("No sirve: $it", style = T.callout.copy(color = C.coral)) }
    }
}

/** Aprobación pendiente de [s]: el código que se confirma en el teléfono, cuánto le queda y, si se
 *  rechazó o venció, volver a pedirla. La hoja sale sola cuando llega auth.approved. */
@Composable
fun ApprovalSheet(state: AppState, s: ServerState) {
    // Without an approval the sheet composes nothing.
    val a = s.approval ?: return
    // Remembered per state and server, so the same close lambda survives the countdown's
    // recompositions.
    val close = remember(state, s) {
        {
            s.approval = null
            // Sin aprobación no hay reintento que esperar.
            if (state.pendingRetry?.first == s.saved.agentId) state.pendingRetry = null
        }
    }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Updates `now` each second until it reaches `a.exp`; a new approval object restarts the loop.
    // For example, an expiry 30 s away ticks about 30 times.
    LaunchedEffect(a) { while (now < a.exp) { delay(1_000); now = System.currentTimeMillis() } }
    // The request counts as over once denied, even before expiry, or once the clock reaches `exp`.
    val over = a.status == "denied" || now >= a.exp
    Sheet(
        title = "Pedir acceso a ${s.saved.name}",
        onClose = close,
        width = 460.dp,
        footer = {
            Btn(if (over) "Cerrar" else "Cancelar", close, BtnKind.Secondary, key = "\u238b")
            if (over) Btn("Pedir acceso", { s.approval = null; state.requestAccess(s) }, BtnKind.Primary)
        },
    ) {
        a.note?.let { Text("Para $it.", style = T.body.copy(color = C.text2)) }
        when {
            a.status == "denied" -> Text(
                "No se aprobó" + (a.reason?.let { ": $it" } ?: "."),
                style = T.body.copy(color = C.coral),
            )
            over -> Text("El pedido venció sin respuesta.", style = T.body.copy(color = C.amber))
            else -> {
                Text(
                    if (a.kind == "code") "Aprobalo en el iPhone con Face ID; tiene que mostrar este código:"
                    else "Aprobalo en el iPhone.",
                    style = T.body.copy(color = C.text2),
                )
                // The large code line appears only when the approval carries a non-empty code.
                if (a.code.isNotEmpty()) Text(
                    a.code,
                    style = T.code.copy(fontSize = 28.sp, fontWeight = FontWeight(600), letterSpacing = 4.sp),
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Ico(Icons.lock, C.muted, 12.dp)
                    // Seconds left round down and never go negative: 2,500 ms left shows 2 s, and
                    // a tick past `exp` shows 0.
                    Text("Vence en ${((a.exp - now) / 1000).coerceAtLeast(0)} s", style = T.caption)
                }
            }
        }
    }
}
