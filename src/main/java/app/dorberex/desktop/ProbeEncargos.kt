package app.dorberex.desktop

import app.dorberex.protocol.Channel
import app.dorberex.protocol.EncargoApp
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/**
 * Averigua el soporte de encargos de [ch] preguntando `org.status` y, si la respuesta lo dice,
 * lo guarda para [agentId]. La cancelación se propaga; cualquier otro error se ignora.
 */
suspend fun AppState.probeEncargos(ch: Channel, agentId: String) {
    try {
        val status = ch.call("org.status", JsonObject(emptyMap()))
        // A null answer leaves any support already stored for agentId untouched.
        EncargoApp.supported(status)?.let { encargosSupport[agentId] = it }
    } catch (e: Exception) {
        // Rethrown so cancelling the caller isn't swallowed as a failed probe.
        if (e is CancellationException) throw e
    }
}
