package app.dorberex.desktop.ui

import app.dorberex.desktop.AppState
import app.dorberex.protocol.OrgServer

/** Re-sondea /encargos de cada servidor ALCANZABLE. */
suspend fun probeEncargosAll(reach: List<OrgServer>, state: AppState) {
    // Sequential: each server's probe finishes before the next one starts.
    reach.forEach { state.probeEncargos(it.agentId) }
}
