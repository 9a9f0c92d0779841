/*
 * Passes all four arguments unchanged to quickKick on the same AppState and discards any value it
 * returns.
 */
package app.dorberex.desktop

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal suspend fun AppState.quickKickStep(
    s: ServerState,
    rpc: suspend (String, JsonObject) -> JsonElement,
    origin: Session,
    text: String,
) {
    quickKick(s, rpc, origin, text)
}
