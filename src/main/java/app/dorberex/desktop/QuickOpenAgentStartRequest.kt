package app.dorberex.desktop

import app.dorberex.protocol.AgentStart
import app.dorberex.protocol.AgentStatus
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Pide `agent.start` para [agent] en el directorio de la sesión [origin]
 * (vacío si no lo tiene).
 */
internal suspend fun quickOpenAgentStartRequest(
 rpc: suspend (String, JsonObject) -> JsonElement,
 agent: AgentStatus,
 origin: Session,
): JsonElement = rpc("agent.start", AgentStart.params(agent, origin.cwd.orEmpty(), ""))
