package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Un agente al que se dirigen los pedidos Touch ID.
 *  @param agentId id del agente.
 *  @param rpc ejecuta un método (nombre + parámetros) sobre el canal de ese agente. */
class SeTarget(val agentId: String, val name: String, val rpc: suspend (String, JsonObject) -> JsonElement) {}
