package app.dorberex.desktop

import app.dorberex.protocol.Channel
import app.dorberex.protocol.Previews
import app.dorberex.protocol.Resources
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Handles one agent event [ev] for [s]. Approval results are applied directly;
 * previews, stats and request events are applied only while [ch] is still the
 * active channel; `changed` reloads the server's state; terminal events go to their terminal.
 */
internal suspend fun handleConnectNowEvent(appState: AppState, s: ServerState, ch: Channel, ev: String, data: JsonElement) {
    // Events from a channel that is no longer `s.channel` are dropped, except approval results and
    // `changed`.
    when (ev) {
        "auth.approved" -> {
            // A missing or non-numeric "until" sets `elevatedUntil` to 0.
            val until = data.jsonObject["until"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
            s.elevatedUntil = until
            s.approval = null
            // Only a retry queued for this agent runs, and it is cleared before it runs, so it
            // runs once.
            appState.pendingRetry?.takeIf { it.first == s.saved.agentId }?.let {
                appState.pendingRetry = null
                it.second()
            }
        }
        "auth.denied" -> s.approval = s.approval?.copy(status = "denied", reason = "rechazado desde el teléfono")
        "preview.changed" -> if (s.channel === ch) Previews.parseChanged(data)?.let { appState.onPreview(s, it) }
        "stats" -> if (s.channel === ch) runCatching { Resources.parse(data) }.getOrNull()
            ?.let { s.stats = Resources.merge(s.stats, it) }
        "changed" -> appState.reload(s)
        // Terminal output and exit go to the terminal that opened with that tag.
        "term.data", "term.exit" -> data.jsonObject.let { p ->
            p["tag"]?.jsonPrimitive?.contentOrNull?.let { s.terms[it] }?.event(ev, p)
        }
        // Request events update the local request list, then pending batches are rechecked.
        "encargo", "encargo.grant", "encargo.config" -> if (s.channel === ch) {
            s.encargos = s.encargos.withEvent(ev, data)
            appState.revisarLotes()
        }
    }
}
