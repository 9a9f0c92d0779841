/*
 * Keeps the live state of one saved server for the desktop UI. Fields delegated to mutableStateOf
 * are Compose snapshot state, so composables reading them recompose when they change; the plain
 * vars, such as channel, loadedOnce, the counters and the jobs, are not observed that way.
 */
package app.dorberex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dorberex.protocol.AgentStatus
import app.dorberex.protocol.Channel
import app.dorberex.protocol.EncargoBook
import app.dorberex.protocol.Quota
import app.dorberex.protocol.ServerStats
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap

/** One saved server and everything known about it right now. */
class ServerState(val saved: SavedServer) {
    /**
     * Copies saved.org once at construction, so assigning org later leaves saved unchanged.
     */
    var org by mutableStateOf(saved.org)
    var status by mutableStateOf("conectando…")
    var online by mutableStateOf(false)
    /**
     * Not snapshot state, so assigning it alone triggers no recomposition.
     */
    var channel: Channel? = null

    var elevatedUntil by mutableStateOf(0L)
    var touch by mutableStateOf(TouchInfo())
    var approval by mutableStateOf<Approval?>(null)
    var hidden by mutableStateOf(false)

    /** Remote terminals by name. */
    val terms = ConcurrentHashMap<String, RemoteTty>()
    var loadedOnce = false

    var offlineSince: Long? by mutableStateOf(null)
    var stats: ServerStats? by mutableStateOf(null)
    var statsMissing by mutableStateOf(false)
    /**
     * A plain Int, neither atomic nor snapshot state.
     */
    var statsWatchers = 0

    /** True while a lost connection is being re-established. */
    var reconnecting by mutableStateOf(false)
    internal var attempt = 0
    internal var why = ""
    internal var retryJob: Job? = null
    internal var connectJob: Job? = null
    var agents by mutableStateOf<List<AgentStatus>?>(null)
    var agentsMissing by mutableStateOf(false)
    internal var agentsAt = 0L
    var encargos by mutableStateOf(EncargoBook())
    var previewTunnel by mutableStateOf(false)         // a preview tunnel is open
    var quotas by mutableStateOf<List<Quota>>(emptyList())
}
