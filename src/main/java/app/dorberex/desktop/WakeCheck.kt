package app.dorberex.desktop

import app.dorberex.protocol.Channel
import app.dorberex.protocol.DeviceClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Wake check for a server's channel: round-trips an `info` call under a short
 * timeout and, only if the call fails while the captured channel is still the
 * server's current one, drops the hub's client or closes the raw channel.
 */
internal class WakeCheck(
    private val state: ServerState,
    private val channel: Channel,
    private val appState: AppState,
) {
    /**
     * Probes the captured channel's `info` round-trip; if it errors and [channel] is
     * still the server's channel, calls `drop()` on the hub's [DeviceClient], or closes
     * the channel when there is no client. Channel identity is re-checked after the
     * await, since the channel may have been replaced while the call was outstanding.
     */
    suspend fun execute(scope: CoroutineScope) {
        // Any thrown failure, including the 5000 ms timeout, counts as unhealthy; the reply itself
        // is ignored.
        val healthy = runCatching {
            channel.call("info", timeoutMs = 5000L)
        }.isSuccess
        if (healthy) return
        // Reference comparison, so an equal but distinct channel counts as replaced.
        if (state.channel !== channel) return // channel was replaced meanwhile
        // The lock guards only the map lookup; drop() and close() run after it is released.
        val client = appState.clientLock.withLock {
            appState.clients[state.saved.hub]
        }
        if (client != null) client.drop() else channel.close()
    }
}
