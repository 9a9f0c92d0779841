package app.dorberex.desktop

import app.dorberex.protocol.DeviceClient
import app.dorberex.protocol.Reconnect
import kotlinx.coroutines.sync.withLock

/**
 * El cliente [c] del hub se cerró: lo quita del registro si sigue siendo
 * el actual y deja fuera de línea cada servidor de ESE hub, con el retry
 * agendado según [DeviceClient.restartPlanned].
 */
internal suspend fun AppState.dropHubClients(c: DeviceClient, reason: String, hub: String) {
    // Identity check: a newer client already registered for this hub is kept.
    clientLock.withLock { if (clients[hub] === c) clients.remove(hub) }
    val fast = c.restartPlanned
    // Servers of other hubs keep their connection state.
    for (s in servers.filter { it.saved.hub == hub }) {
        if (fast) s.attempt = 0  // reinicio planeado: reintento sin espera acumulada
        offline(s, "sin conexión con el hub: $reason", Reconnect.delayFor(s.attempt, fast))
    }
}
