package app.dorberex.desktop

import app.dorberex.protocol.Channel
import app.dorberex.protocol.Launch
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/** Consulta "org.status" y guarda en launchSupport si el agente admite el lanzamiento. */
internal suspend fun AppState.probeLaunch(channel: Channel, agentId: String) {
    try {
        val status = channel.call("org.status", JsonObject(emptyMap()))
        Launch.supported(status)?.let { launchSupport[agentId] = it }
    } catch (ex: Exception) {
        // Cancellation must propagate so the coroutine stops; any other failure leaves
        // launchSupport unchanged for this agent.
        if (ex is CancellationException) throw ex
    }
}
