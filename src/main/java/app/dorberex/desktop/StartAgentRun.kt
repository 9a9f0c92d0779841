/*
 * Starts the agent picked in a start form on its server and, once the server replies, opens a tab
 * with a terminal and a background job that follows the start. The form's busy flag blocks
 * overlapping starts, and its note carries progress or error text. RPC errors may turn into an
 * access request that retries through startAgent.
 */
package app.dorberex.desktop

import app.dorberex.protocol.AgentStart
import app.dorberex.protocol.Manage
import app.dorberex.protocol.RpcException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/** Arranca el agente elegido en el form y abre su tab. El eco del servidor
 *  trae el cwd resuelto.
 */
internal suspend fun AppState.startAgentRun(f: StartForm) {
    // A missing server, server state or agent ends quietly, without a note.
    val sid = f.server ?: return
    val s = serverOf(sid) ?: return
    val agent = f.pick(s) ?: return
    val ch = s.channel ?: run {
        f.note = "✗ " + s.saved.name + " está sin conexión"
        return
    }
    if (f.busy) return
    AgentStart.promptError(f.prompt)?.let { err ->
        f.note = "✗ " + err
        return
    }
    f.busy = true
    f.note = AgentStart.opening(agent.name, s.saved.name)
    try {
        val out = ch.call("agent.start", AgentStart.params(agent, f.cwd, f.prompt))
        val reply = AgentStart.parseStarted(out)
        // Clear startForm only if it still holds this form, so a form opened meanwhile stays open.
        if (startForm === f) {
            startForm = null
        }
        val startInfo = StartInfo(
            ref = reply.ref, agent = agent.id, agentName = agent.name,
            cwd = reply.cwd, withPrompt = agent.prompt && f.prompt.isNotBlank(),
            at = System.currentTimeMillis(),
        )
        // The key joins the agent id with the reply's ref.
        val tab = Tab(
            key = "start:" + s.saved.agentId + ":" + reply.ref,
            agentId = s.saved.agentId, server = s.saved.name,
            title = AgentStart.label(agent.name, reply.cwd),
            null, null, startInfo,
        )
        focus(tab)
        startTerminal(tab)
        startInfo.job = ui.launch { followStart(startInfo, this@startAgentRun, tab, s) }
    } catch (e: RpcException) {
        f.busy = false
        // Bloqueado: se pide acceso y, al aprobarse, se vuelve a arrancar.
        val what = AgentStart.what(agent.name, s.saved.name)
        if (askAccess(s, e, what) { startAgent(f) }) {
            f.note = "Desbloqueá " + s.saved.name + " para abrir " + agent.name + ": se abre solo al aprobar."
        } else {
            f.note = "✗ ${Manage.errorText(e)}"
        }
    } catch (e: Exception) {
        // Cancellations are rethrown, but timeouts fall through and are reported like other
        // failures.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        f.busy = false
        f.note = "✗ ${e.message ?: "el servidor no contestó"}"
    }
}
