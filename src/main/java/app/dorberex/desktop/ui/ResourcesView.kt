package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.Session
import app.dorberex.desktop.shellTitle
import app.dorberex.protocol.ResGroup
import app.dorberex.protocol.ResLevel

/** Color con el que se pinta un nivel de recurso. */
fun levelColor(l: ResLevel): Color =
  when (l) {
    ResLevel.Ok -> C.text
    ResLevel.Warn -> C.amber
    ResLevel.Critical -> C.coral
  }

/** Título legible de un grupo de consumo: el de su shell o su sesión, o uno genérico. */
fun AppState.groupTitle(agentId: String, g: ResGroup): String =
  when {
    g.isShell -> shells.firstOrNull { it.agentId == agentId && it.name == g.name }
      ?.let { shellTitle(it.cwd, it.name) } ?: "shell"
    else -> g.label ?: sessions.firstOrNull { it.agentId == agentId && it.id == g.id }?.title ?: "sesión"
  }

/** Sesión de un grupo; null si es una shell o no está en `sessions`. */
fun AppState.sessionOf(agentId: String, g: ResGroup): Session? =
  if (g.isShell) null
  else sessions.firstOrNull { it.agentId == agentId && it.id == g.id }

/** Sección de recursos del servidor: cabecera, medidores y consumidores. Sin
 *  estadísticas no muestra nada. */
@Composable
fun ResourcesSection(state: AppState, s: ServerState, modifier: Modifier = Modifier) {
  val ch = s.channel
  if (ch != null && !state.offlineMode) {
    // Keyed on the channel, so a new channel stops the old watch and starts one on the new
    // channel. Offline mode never watches.
    DisposableEffect(ch) {
      // Mientras la sección está visible y hay canal, se piden estadísticas al servidor.
      state.startStatsWatch(s)
      onDispose { state.stopStatsWatch(s) }
    }
  }

  // The watch is registered before this early return so that stats are requested even while none
  // have arrived yet.
  val st = s.stats ?: return

  Column(
    modifier,
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Cabecera: título + modo de las estadísticas ("en vivo" si alguien está mirando).
    Row(verticalAlignment = Alignment.CenterVertically) {
      SectionTitle("Recursos")
      Spacer(Modifier.weight(1f))
      Text(
        if (st.watching || s.statsWatchers > 0) "en vivo · últimos 15 min" else "últimos 15 min",
        style = T.meta,
      )
    }

    Meters(st)
    ConsumersList(state, s, st)
  }
}
