package app.dorberex.desktop

import app.dorberex.protocol.EncargoBook
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Paso sensible: [AppState.quickSensitive] puede activar la recepción con `encargos.config`;
 * al terminar se marca la recepción como activa en los encargos del servidor.
 */
internal suspend fun quickSendSensitiveStep(
 state: AppState,
 s: ServerState,
 rpc: suspend (String, JsonObject) -> JsonElement,
) {
 state.quickSensitive(s, rpc, {
  // The callback sends only the receive flag.
  rpc("encargos.config", buildJsonObject { put("receive", true) })
 })
 // The local flag is set once quickSensitive returns, without re-reading the server config.
 s.encargos = s.encargos.copy(receive = true)
}
