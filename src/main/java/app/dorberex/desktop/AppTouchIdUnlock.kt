package app.dorberex.desktop

import app.dorberex.protocol.SeFlow
import app.dorberex.protocol.SeOutcome
import app.dorberex.protocol.SeTarget

/** Touch ID (Secure Enclave): una huella desbloquea las cuentas de los destinos pedidos. */
internal suspend fun touchIdUnlock(
  state: AppState,
  s: ServerState,
  targets: List<SeTarget>,
): Map<String, SeOutcome> {
  // If the whole flow throws, every target fails with the same message; duplicate agent ids keep
  // one entry.
  val results = runCatching { state.touchFlow.unlock(targets, agentId = s.saved.agentId) }
    .getOrElse { e -> targets.associate { t -> t.agentId to SeOutcome.Failed(e.message ?: "Touch ID falló") } }
  // Se descarta la clave cacheada antes de cualquier lectura.
  state.myPublicKey = null
  for ((agentId, outcome) in results) {
    val server = state.servers.find { it.saved.agentId == agentId } ?: continue
    // Unavailable leaves the server's touch info as it was.
    if (outcome is SeOutcome.Unavailable) continue
    server.touch = TouchInfo.from(outcome)
    if (outcome is SeOutcome.Unlocked) {
      server.elevatedUntil = outcome.until
      // Para otro servidor se descarta su aprobación pendiente y se reanuda su acción en espera.
      if (server !== s) {
        server.approval = null
        // Cleared before running, so the retry may register a new one.
        state.pendingRetry?.let { (sid, retry) ->
          if (sid == server.saved.agentId) { state.pendingRetry = null; retry() }
        }
      }
    }
  }
  return results
}
