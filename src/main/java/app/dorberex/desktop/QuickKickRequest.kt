/*
 * Sends text to the origin session as one "action" RPC, with action "send" and soloEsperando set
 * to true, and returns the server's JSON reply as is.
 */
package app.dorberex.desktop

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun quickKickRequest(
    rpc: suspend (String, JsonObject) -> JsonElement,
    origin: Session,
    text: String,
): JsonElement = rpc("action", buildJsonObject {
    put("id", origin.id)
    put("action", "send")
    put("text", text)
    put("soloEsperando", true)
})
