/*
 * Fetches agent status over the server's channel and stores the parsed result with its time on the
 * ServerState; an unknown-method reply marks the server so later calls return at once.
 */
package app.dorberex.desktop

import app.dorberex.protocol.AgentStart
import app.dorberex.protocol.Manage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Recarga el estado de los agentes con cache de 30s. */
internal suspend fun loadAgents(server: ServerState, fresh: Boolean) {
    if (server.agentsMissing) return
    val now = System.currentTimeMillis()
    // Example: data cached 12s ago with fresh false returns early; at 31s it refetches.
    if (!fresh && server.agents != null && now - server.agentsAt < 30_000) return
    val ch = server.channel ?: return
    try {

        val args = if (fresh) buildJsonObject { put("fresh", true) } else JsonObject(emptyMap())
        server.agents = AgentStart.parseStatus(ch.call("agents.status", args))
    } catch (e: Exception) {
        // Timeouts are swallowed like other errors, leaving the previous agents unchanged.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        if (Manage.isUnknownMethod(e)) server.agentsMissing = true
    }
    server.agentsAt = System.currentTimeMillis()
}
