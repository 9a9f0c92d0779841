/*
 * Sends a pin or unpin request for one session through the given rpc function, logs the outcome
 * and reloads the server; errors go to the log instead.
 */
package app.dorberex.desktop

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `fijarEncargo`: fija o desfija un encargo; después recarga el server. */
internal suspend fun fijarEncargo(
    rpc: suspend (String, JsonObject) -> JsonElement,
    appState: AppState, fijada: Boolean, session: Session, srv: ServerState,
) {
    try {

        val p = buildJsonObject {
            put("sessionId", session.id)
            put("fijada", fijada)
        }
        rpc("encargos.fijar", p)
        // The label uses the session name, or the title when the name is null, cut to 40
        // characters.
        appState.setLog((if (fijada) "quedó fijada" else "desfijada") + " · " + (session.name ?: session.title).take(40))
        appState.reload(srv)
    } catch (e: Exception) {
        // Cancellation is rethrown rather than logged.
        if (e is CancellationException) throw e
        appState.setLog("no se pudo ${if (fijada) "dejar fijada" else "desfijar"}: ${e.message}")
    }
}
