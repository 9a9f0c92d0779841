/*
 * Adapts a protocol Channel to TunnelLink, passing sends and closes straight through.
 */
package app.dorberex.desktop

import app.dorberex.protocol.Channel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// TunnelLink sobre un Channel del protocolo.
class ChannelLink(private val ch: Channel) : TunnelLink {
    override suspend fun send(method: String, params: JsonObject) = ch.send(method, params)
    /**
     * Sets the callbacks on the channel itself, replacing any onEvent or onClose it already had.
     */
    override fun listen(onEvent: (String, JsonElement) -> Unit, onClose: (String) -> Unit) {
        ch.onEvent = onEvent
        ch.onClose = onClose
    }
    override suspend fun close() {
        ch.close()
    }
}
