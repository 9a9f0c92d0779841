package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.protocol.Previews

/**
 * Native panel showing the remote dev server without leaving the app: a single read-only
 * line with the server menu, the URL, a manual reload, the viewing-width toggle, a button
 * that opens the URL in a normal browser, and a close button. The body is the WebView on a
 * connected tunnel, a progress line while connecting, or the connect call-to-action.
 */
@Composable
private fun FrontPanel(state: AppState, s: Session, modifier: Modifier) {
    // With no saved front for this session, the panel renders nothing at all.
    val saved = state.frontSaved(s) ?: return
    val port = state.frontPort(s)
    val alivePorts = Previews.visible(s.ports)
    val live = alivePorts.firstOrNull { it.port == port }
    val op = state.frontTunnel(s)
    // A server counts as listening only when the chosen port is among the visible ports. A null
    // port therefore never counts as listening.
    val listening = live != null
    // Bumping this counter is the only thing the reload button does; the new value reaches WebHole
    // as reloadKey. It survives recomposition but starts again at 0 when the panel leaves
    // composition.
    var reloadKey by remember { mutableStateOf(0) }

    Column(modifier.background(C.bg)) {
        // Address bar: a single read-only line with the server menu, the URL, and the
        // buttons to reload, toggle the viewing width, open in a browser and close.
        Row(
            Modifier.fillMaxWidth().height(36.dp).background(C.panel)
                .padding(start = 10.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ServersMenu(state, s, port)
            Spacer(Modifier.width(8.dp))
            // The URL exists only while the tunnel state is "open". In any other state it is null,
            // which blanks the text and disables reload and open-in-browser.
            val url = op?.takeIf { it.state == "open" }?.url
            Text(
                url ?: "",
                Modifier.weight(1f),
                style = T.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconBtn(Icons.refresh, "Recargar", { reloadKey++ }, size = 26.dp, enabled = url != null)
            Tip(
                text = if (saved.phone) "Ver a todo el ancho" else "Ver con el ancho de un teléfono (390 px)",
            ) {
                tipContent(saved, state, s)
            }
            IconBtn(Icons.arrowUpRight, "Abrir en el navegador", { url?.let { state.browse(it) } }, size = 26.dp, enabled = url != null)
            IconBtn(Icons.close, "Cerrar el Front local", { state.closeFront(s) }, size = 26.dp)
        }
        // Notes under the address line, plus a warning when the server stops listening
        // while the tunnel is open.
        val notes = listOfNotNull(
            *state.frontPortNotes(s).toTypedArray(),
            if (!listening && op?.state == "open")
                "El servidor :$port no está escuchando: se recarga solo cuando vuelva" else null,
        )
        for (line in notes) {
            Text(
                line, Modifier.fillMaxWidth().background(C.panel).padding(horizontal = 12.dp, vertical = 3.dp),
                style = T.meta.copy(color = C.muted), maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        HRule()

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Any state other than "open" or "opening", including no tunnel at all, falls through
            // to the connect call-to-action.
            when (op?.state) {
                "open" -> WebHole(state, s, op.url, saved.phone, reloadKey)
                "opening" -> Box(Modifier.padding(start = 20.dp, top = 24.dp)) {
                    TypingLine("conectando con :$port…")
                }
                else -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This uses the live port's description when it is visible, and otherwise just
                    // the port number.
                    val pretty = live?.let { "Front local · ${Previews.item(it)}" } ?: "Front local · :$port"
                    Text(pretty, style = T.body.copy(color = C.text2))
                    op?.note?.let {
                        Text(it, style = T.meta.copy(color = C.coral), maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    // Connecting needs a port and canOpenPreview. The help text blames the server
                    // being absent when the port isn't listening, and blames preview support
                    // otherwise.
                    Btn(
                        "Conectar", { state.connectFront(s) }, BtnKind.Primary, BtnSize.Md,
                        enabled = port != null && state.canOpenPreview(s, port),
                        help = if (port != null && !listening) "La sesión no tiene ese servidor ahora"
                        else "Este servidor todavía no abre previews",
                    )
                    Text(
                        "Abre el túnel a los servidores de la sesión (pide Touch ID)",
                        style = T.meta.copy(color = C.muted),
                    )
                }
            }
        }
    }
}
