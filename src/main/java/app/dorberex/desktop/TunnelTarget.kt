/*
 * Identifies a tunnel endpoint by session, address and port, and turns it into a JSON object with
 * those three keys.
 */
package app.dorberex.desktop

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class TunnelTarget(val sessionId: String, val addr: String, val port: Int) {
    fun json(): JsonObject = buildJsonObject {
        put("sessionId", sessionId)
        put("addr", addr)
        put("port", port)
    }
}
