/*
 * Defines a tunnel connection: `send` yields a pending JSON result per call, `listen` registers
 * event and close callbacks, and `close` ends it.
 */
package app.dorberex.desktop

import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

interface TunnelLink {
    suspend fun send(method: String, params: JsonObject): Deferred<JsonElement>
    fun listen(onEvent: (method: String, params: JsonElement) -> Unit, onClose: (cause: String) -> Unit)
    suspend fun close()
}
