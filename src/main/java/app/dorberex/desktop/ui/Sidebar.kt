package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.viewCounts
import app.dorberex.protocol.plural

// Panel lateral: riel compacto o selector de org, filtros de sesiones, servidores y equipo.
@Composable
fun Sidebar(state: AppState, rail: Boolean, modifier: Modifier) {
  val sessions = state.orgSessions()
  val me = state.orgView?.sub
  val p = state.prefs
  val shells = state.orgShells()
  // Counts ignore the current filters. An agent with no matching server is labelled by its own id.
  val counts = viewCounts(sessions, shells, p.unfiltered(), me, { a ->
    state.orgServers().firstOrNull { it.saved.agentId == a }?.saved?.label ?: a
  }, state.tombstones)
  // With no servers, the filter rows show no count at all instead of zeros.
  val noServers = state.orgServers().isEmpty()
  val needs = now(state).needs.size
  val focus = remember { FocusRequester() }
  // Cuando se pide foco en el sidebar, lo toma y activa el modo teclado.
  LaunchedEffect(state.sidebarFocus) {
    // The effect reruns on every change of sidebarFocus, so raising it asks for focus again. The
    // requester is attached only outside rail mode. runCatching keeps a failed request from
    // breaking the effect, and keyboard mode turns on only when the request succeeds.
    if (state.sidebarFocus > 0) runCatching { focus.requestFocus(); KeyboardMode.on = true }
  }
  Column(modifier.background(C.panel)) {
    Column(Modifier.fillMaxWidth()) {
      // The row is 1dp shorter than the title row to leave room for the rule drawn below it.
      LocalDragArea.current(Modifier.fillMaxWidth().height(Sz.titleRow - 1.dp)) {
        if (!rail) {
          Text("one", color = C.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
          Text("tty", color = C.cyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
      }
      HRule()
    }

    if (rail) {
      // The rail shows only the total, and 0 when there is no "all" entry.
      Rail(state, needs, counts["all"] ?: 0)
    } else {
      // Selector de org.
      OrgPicker(state)
      Spacer(Modifier.height(8.dp))
      // El foco del sidebar vive acá.
      Box(Modifier.focusRequester(focus)) {
        // Ahora: lo que pide atención.
        SideRow(
          Icons.now, "Ahora", selected = false, onClick = { state.run(Action.Now) },
          badge = if (needs > 0) {
            { Text("$needs", color = C.bad, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
          } else null,
          hint = "Ahora" to "⌘1", dim = state.shown == null,
        )
      }
      Spacer(Modifier.height(8.dp))
      // weight(1f) gives the scrolling list the leftover height, which keeps the team and help
      // rows pinned below it.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        SideLabel("Sesiones")
        // List order sets the shortcuts: the first entry gets ⌥⌘1, the fourth gets ⌥⌘4.
        listOf(
          Triple("all", "Todas", Icons.all),
          Triple("working", "Trabajando", Icons.working),
          Triple("pinned", "Fijadas", Icons.star),
          Triple("shells", "Shells", Icons.shell),
        ).forEachIndexed { i, v ->
          SideRow(
            v.third, v.second, selected = p.view == v.first,
            onClick = { state.updatePrefs { it.copy(view = v.first) } },
            count = if (!noServers) counts[v.first] ?: 0 else null,
            hint = v.second to "⌥⌘${i + 1}",
          )
        }

        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth().height(24.dp).padding(start = 12.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
          SectionTitle("Servidores", modifier = Modifier.weight(1f))
          // Agregar servidor: abre el pareo.
          IconBtn(Icons.plus, "Agregar servidor…", onClick = { state.setPairOpen(true) }, size = 22.dp)
        }
        // Each server's count includes only org sessions whose agentId matches that server.
        state.orgServers().forEach { s ->
          ServerRow(state, s, sessions.count { it.agentId == s.saved.agentId })
        }
      }

      // Equipo: sólo con org.
      state.orgView?.let { v ->
        val pending = app.dorberex.protocol.Team.pending(v)
        HRule(); Spacer(Modifier.height(4.dp))
        SideRow(
          Icons.people, "Equipo", selected = false, onClick = { state.run(Action.Team) },
          minHeight = 32.dp, badge = if (pending > 0) { { Text("$pending", color = C.bad, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) } } else null,
          hint = (if (pending > 0) listOfNotNull(
            v.deviceRequests.size.takeIf { it > 0 }?.let { plural(it, "dispositivo espera aprobación", "dispositivos esperan aprobación") },
            v.invites.count { it.accepted != null }.takeIf { it > 0 }?.let { plural(it, "invitación aceptada", "invitaciones aceptadas") },
          ).joinToString(" · ") else "Equipo") to "⇧⌘E",
        )
        // Ayuda: sólo si está habilitada.
        if (state.helpShown) {
          SideRow(
            Icons.help, "Ayuda", selected = false, onClick = { state.openHelp() },
            minHeight = 32.dp, hint = "Preguntale a la ayuda de Dorberex" to null,
          )
        }
        Spacer(Modifier.height(6.dp))
      }
    }
  }
}
