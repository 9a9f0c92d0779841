package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dorberex.desktop.AppState
import app.dorberex.desktop.SeSupport
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.TouchText
import app.dorberex.desktop.UiPrefs
import app.dorberex.protocol.Resources
import app.dorberex.protocol.plural

/** Añade/quita un servidor del filtro de servidores. */
private fun serverRowPrefs(on: Boolean, s: ServerState, p: UiPrefs): UiPrefs =
  p.copy(servers = if (on) p.servers - s.saved.agentId else p.servers + s.saved.agentId)

/** Menú contextual de una fila de servidor. */
private fun serverRowMenu(on: Boolean, s: ServerState, state: AppState, toggle: () -> Unit) = listOfNotNull(
  ContextMenuItem("Mostrar servidor") { state.showServer(s, true) },
  ContextMenuItem("Nueva shell") { state.newShell(s) }.takeIf { s.online },
  // Abre el explorador de ese servidor.
  ContextMenuItem("Archivos") { state.openFiles(s.saved.agentId, "~") }.takeIf { s.online },
  ContextMenuItem(if (on) "Quitar el filtro" else "Filtrar por este servidor") { toggle() },
  ContextMenuItem("Desbloquear ${s.saved.name}") { state.requestAccess(s) }.takeIf {
    // Unlock appears only after elevation has lapsed; the touch item below needs the opposite
    // condition, so an online server never shows both.
    s.online && s.elevatedUntil < System.currentTimeMillis()
  },
  TouchText.button(state.touchSupport(), s.touch)
    ?.takeIf { s.online && s.elevatedUntil >= System.currentTimeMillis() }
    ?.let { label ->
      ContextMenuItem(label) { state.requestAccess(s) }
    },
  ContextMenuItem("Reintentar conexión") { state.connect(s) }.takeIf { !s.online },
  ContextMenuItem("Copiar nombre") { copy(s.saved.name) },
  ContextMenuItem("Olvidar servidor…") { state.forgetServer(s) },
)

/**
 * A down server drops its count and resource chip and renders muted; the chip also stays hidden
 * while stats are missing.
 */
@Composable private fun serverRowBody(
  s: ServerState, down: Boolean, count: Int, on: Boolean, toggle: () -> Unit, state: AppState,
) {
  // A down server's tooltip shows its status. Otherwise the touch line shows only when touch
  // support is Ready, and there is no status line otherwise.
  Tip(s.saved.name, status = if (down) s.status else TouchText.line(state.touchSupport(), s.touch, s.saved.name).takeIf { state.touchSupport() == SeSupport.Ready }) {
  SideRow(null, s.saved.name, on, toggle,
    count = if (down) null else count,
    badge = s.stats?.let { Resources.chip(it) }?.takeIf { !down && !s.statsMissing }?.let { { ResChip(s) } },
    lead = { ServerMark(s) },
    muted = down,
    // Doble clic: mostrar el servidor.
    onDouble = remember(state, s) { { state.showServer(s, true) } })
  }
}

/**
 * The label is the entry key, a colon, then plural's phrase for the entry's count.
 */
private fun orgPickerLabel(it: Map.Entry<String, Int>): CharSequence = "${it.key}: ${plural(it.value, "te necesita", "te necesitan")}"
