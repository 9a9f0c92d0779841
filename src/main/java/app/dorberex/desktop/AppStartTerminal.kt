package app.dorberex.desktop

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.b64u
import com.jediterm.core.util.TermSize
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.awt.dnd.DropTarget

/** Abre una terminal en su servidor y engancha el RemoteTty al widget de la pestaña. */
internal suspend fun openTerminal(state: AppState, tab: Tab) {
  val s = state.servers.find { it.saved.agentId == tab.agentId }
  val ch = s?.channel
  if (s == null || ch == null) {
    tab.note = "el servidor no está conectado"; return
  }
  val (method, params) = state.openParams(tab)
  tab.note = "abriendo…"
  // Nine random bytes encode to a 12-character base64url tag with no padding; it keys this
  // terminal in s.terms.
  val tag = b64u(Crypto.randomBytes(9))
  val tty = RemoteTty(state.ioScope, ch, tag, "${s.saved.name} · ${tab.title}")
  val widget = DorberexTermWidget(120, 36, DorberexTermSettings())
  widget.onScrollBlocked = { state.ui.launch { state.scrollBlocked(tab) } }
  // Registered before the call; a failed open removes it again.
  s.terms[tag] = tty
  tty.onNeedsAccess = { state.ui.launch { state.needsAccess(s, tab, tty) } }
  tty.onLost = { state.ui.launch { state.lost(tab, s) } }
  tty.onDropped = { state.ui.launch { updateReconnectLink(tab) } }
  tty.onForeign = { p -> state.ui.launch { setForeignSize(tab, p) } }
  tty.onExit = { reason -> state.ui.launch { state.terminalExited(s, tag, tab, tty, reason) } }
  try {
    // 120 columns by 36 rows match the widget's initial size; the panel's real size is sent after
    // start.
    val r = ch.call(method, JsonObject(params + ("cols" to JsonPrimitive(120))
      + ("rows" to JsonPrimitive(36)) + ("tag" to JsonPrimitive(tag)))).jsonObject
    tty.stream = r["stream"]!!.jsonPrimitive.content
    widget.ttyConnector = tty
    widget.start()
    // La caída de ficheros lleva en cada terminal: se registra sobre el panel que
    // pinta el widget recién creado.
    state.dropTarget?.let { target ->
      runCatching { DropTarget(widget.terminalPanel, target.dropTargetListenerCompat()) }
    }
    // Una sesión nueva trae su nombre final: la pestaña pasa a llevarle su `key`.
    r["name"]?.jsonPrimitive?.contentOrNull?.let { newName ->
      if (tab.start == null && tab.shellName == null) {
        // Renamed only when the tab has no start command and no shell name yet; e.g. agent a1 and
        // name dev give the key sh:a1:dev.
        tab.shellName = newName
        state.rekeyHistory(tab.key, "sh:${tab.agentId}:$newName")
        tab.key = "sh:${tab.agentId}:$newName"
        tab.title = "~"
      }
    }
    tab.term = TerminalView(tty, widget)
    tab.mode = "terminal"; tab.note = null
    state.updateSetup { it.terminal() }
    tab.canResume = false
    // Se le envía al agente el tamaño real del panel.
    tty.resize(TermSize(widget.terminal.terminalWidth, widget.terminal.terminalHeight))
    state.reloadShells(s)
  } catch (e: RpcException) {
    s.terms.remove(tag)
    val t = tab
    // The lambda restarts this tab's terminal; a true result leaves the tab waiting for approval.
    if (state.askAccess(s, e, "abrir la terminal de ${t.title}") { state.startTerminal(t) }) {
      t.note = "hace falta tu aprobación desde el iPhone"
    } else {
      t.note = e.message
      // La sesión existe pero está muerta: la pestaña ofrece reanudarla.
      t.canResume = t.session != null && (e.message?.contains("retomala") == true)
    }
  } catch (e: Exception) {
    s.terms.remove(tag); throw e
  }
}
