package app.dorberex.desktop.ui

import app.dorberex.desktop.AppState
import app.dorberex.protocol.OrgServer

/** Re-sondea el `/launch` de cada servidor ALCANZABLE. */
suspend fun probeLaunchAll(reach: List<OrgServer>, state: AppState) {
    // Servers are probed one at a time in list order, and an empty list does nothing.
    reach.forEach { state.probeLaunch(it.agentId) }
}
