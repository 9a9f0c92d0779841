package app.dorberex.desktop

import app.dorberex.protocol.AgentStart
import app.dorberex.protocol.AgentStarted
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Sigue el arranque del agente [r] hasta su desenlace: consulta `agent.started`, comprueba
 * si la sesión resultante ya está abierta en este servidor y recarga el estado cuando hace falta.
 */
internal suspend fun quickOpenAgentStart(
 rpc: suspend (String, JsonObject) -> JsonElement,
 state: AppState,
 s: ServerState,
 r: AgentStarted,
): AgentStart.Outcome = AgentStart.follow(
 ref = r.ref,
 rpc = { p -> rpc("agent.started", p) },
 isStillOpen = { id -> state.sessions.any { it.agentId == s.saved.agentId && it.id == id } },
 refresh = { state.reload(s) },
 nowMs = System.currentTimeMillis(),
 currentTimeMillis = { System.currentTimeMillis() },
)
