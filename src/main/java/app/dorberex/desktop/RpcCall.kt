package app.dorberex.desktop

import app.dorberex.protocol.Channel
import app.dorberex.protocol.EncargoApp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Llamada RPC del canal con el tope de tiempo que corresponde al método. */
internal suspend fun rpcCall(ch: Channel, m: String, p: JsonObject): JsonElement =
    ch.call(m, p, EncargoApp.rpcTimeout(m))
