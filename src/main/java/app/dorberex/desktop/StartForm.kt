package app.dorberex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Start-dialog form + browser state. */
class StartForm(server: String?, agent: String?) {
    /**
     * Constructor values only seed the observable state; later assignments recompose readers.
     */
    var server: String? by mutableStateOf(server)
    var agent: String? by mutableStateOf(agent)
    var cwd: String by mutableStateOf("")
    var prompt: String by mutableStateOf("")
    var browse: StartBrowse? by mutableStateOf(null)
    var note: String? by mutableStateOf(null)
    var busy by mutableStateOf(false)

    /** Agents marked `ready` in the server state; null when the state has no
     *  agent list. */
    fun ready(s: ServerState): List<app.dorberex.protocol.AgentStatus>? =
        s.agents?.filter { it.ready }

    /** The agent to submit with: the chosen one if still ready, else the
     *  first ready one, else null. */
    fun pick(s: ServerState): app.dorberex.protocol.AgentStatus? {
        // A state with no agent list yields null, not a fallback pick.
        val r = ready(s) ?: return null
        // An unset or no-longer-ready choice falls back to the first ready agent.
        return r.firstOrNull { it.id == agent } ?: r.firstOrNull()
    }
}
