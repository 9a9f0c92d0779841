package app.dorberex.desktop

import app.dorberex.protocol.EncargoGrant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Refresca los encargos de la sesión de origen y devuelve el grant con ese hash. */
internal suspend fun quickGrantStep(
    s: ServerState,
    rpc: suspend (String, JsonObject) -> JsonElement,
    origin: Session,
    grantHash: String,
): EncargoGrant? {
    // Lists encargos again before the lookup so a recently created grant is found; gives null if
    // no grant has this hash.
    s.encargos = s.encargos.withList(rpc("encargos.list", buildJsonObject { put("sessionId", origin.id) }), origin.id)
    return s.encargos.grants[grantHash]
}
