package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import app.dorberex.desktop.OpenPreview
import app.dorberex.desktop.Session
import app.dorberex.protocol.PreviewTunnel
import app.dorberex.protocol.Previews

/**
 * Barra debajo de la sesión: una **fila por preview abierta** de esa sesión que no esté al frente.
 * Cada fila muestra `:puerto` y las acciones según el estado de la preview.
 */
@Composable
fun PreviewBar(state: AppState, s: Session) {
  // Both agentId and sessionId must match. Previews currently at the front are left out, so each
  // one appears in only one place.
  val open = state.openPreviews.filter { it.agentId == s.agentId && it.sessionId == s.id && !it.front }
  // With nothing to list, no Column is emitted and the bar takes no space.
  if (open.isEmpty()) return
  Column(
    Modifier.widthIn(max = 1104.dp).fillMaxWidth().padding(start = 50.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    for (op in open) {
      Row(Modifier.height(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(":${op.port}", style = T.meta.copy(color = C.text2))
        Spacer(Modifier.width(8.dp))
        PreviewActions(state, op)
      }
    }
  }
}

/** Acciones inline según estado de la preview: `Abriendo…` / link local + `Copiar` / nota en coral + cerrar o quitar. */
@Composable
private fun PreviewActions(state: AppState, op: OpenPreview) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Only "opening" and "open" get status content. Any other state, such as "closed", shows just
    // the note and the close button.
    when (op.state) {
      "opening" -> Text("Abriendo…", style = T.meta)
      "open" -> {
        Tip(op.url, hint = "Tocá para abrirla en el navegador") {
          Text(
            PreviewTunnel.openLine(op.localPort),
            Modifier.click({ state.browse(op.url) }, shape = R.xs),
            style = T.meta.copy(color = C.green),
            maxLines = 1,
          )
        }
        Spacer(Modifier.width(8.dp))
        Btn("Copiar", { copy(op.url) }, BtnKind.Ghost, BtnSize.Sm)
      }
    }
    // The note is shown in every state, kept to one line and ellipsized so the row stays 24dp
    // tall.
    op.note?.let {
      Spacer(Modifier.width(8.dp))
      Text(it, style = T.meta.copy(color = C.coral), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    Spacer(Modifier.width(4.dp))
    // Both labels call closePreview. Only the wording changes for a preview that is already
    // closed.
    Btn(if (op.state == "closed") "Quitar" else "Cerrar", { state.closePreview(op) }, BtnKind.Ghost, BtnSize.Sm)
  }
}

/**
 * Menú "N servidor(es) ▾" del header con los puertos visibles de la sesión.
 * Cada ítem abre la preview de ese puerto (si se puede) y el puerto principal
 * lleva el sufijo `· principal`.
 */
@Composable
fun PreviewsMenu(state: AppState, s: Session, lead: String) {
  val list = Previews.visible(s.ports)
  if (list.isEmpty()) return
  var open by remember { mutableStateOf(false) }
  Box {
    // Singular for exactly one port, plural otherwise, e.g. "3 servidores ▾".
    val label = if (list.size == 1) "${list.size} servidor ▾" else "${list.size} servidores ▾"
    // Falls back to the label when Previews.line returns null.
    val tooltip = Previews.line(s.ports) ?: label
    Tip(tooltip, hint = "Abrir en el navegador") {
      Text(
        "$lead$label",
        Modifier.click({ open = true }, shape = R.xs),
        style = T.meta,
        maxLines = 1,
      )
    }
    DarkMenu(open, { open = false }) {
      // When main is null, no item gets the suffix.
      val main = Previews.main(s.ports)
      for (p in list) {
        // Ports that cannot be opened stay listed but disabled.
        val can = state.canOpenPreview(s, p.port)
        val principal = if (main != null && p.port == main.port) " · principal" else ""
        MenuItem("Abrir en el navegador  ${Previews.item(p)}$principal", enabled = can) {
          // The menu is closed before the preview opens.
          open = false
          state.openPreview(s, p)
        }
      }
    }
  }
}

/**
 * Sección "Previews abiertas" del sidebar: una fila por preview con `localhost:PORT · título`
 * (o `:puerto` si no está abierta), copiar la URL cuando está abierta y cerrar/quitar.
 * No se muestra cuando no hay previews. Click en el nombre abre la URL sólo si la preview está abierta.
 */
@Composable
fun OpenPreviewsSection(state: AppState) {
  val list = state.openPreviews.toList()
  if (list.isEmpty()) return
  Spacer(Modifier.height(8.dp))
  Box(
    Modifier.fillMaxWidth().height(24.dp).padding(start = 12.dp),
    contentAlignment = Alignment.CenterStart,
  ) { SectionTitle("Previews abiertas") }
  for (op in list) {
    Row(
      Modifier.fillMaxWidth().height(28.dp).padding(start = 12.dp, end = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // An open preview shows its local port. Any other state shows the remote port.
      val label = if (op.state == "open") "localhost:${op.localPort}" else ":${op.port}"
      // The note, when present, takes the tooltip's place instead of the URL.
      Tip(op.note ?: op.url, hint = "${op.title} · ${op.server}") {
        Text(
          "$label · ${op.title}",
          Modifier.weight(1f).click({ if (op.state == "open") state.browse(op.url) }, shape = R.xs),
          style = T.meta.copy(color = if (op.state == "open") C.text2 else C.coral),
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
      }
      // Copying is offered only when the URL is usable, matching the click handler above.
      if (op.state == "open") {
        IconBtn(Icons.share, "Copiar ${op.url}", { copy(op.url) }, size = 22.dp)
      }
      IconBtn(Icons.close, if (op.state == "closed") "Quitar" else "Cerrar la preview", { state.closePreview(op) }, size = 22.dp)
    }
  }
}
