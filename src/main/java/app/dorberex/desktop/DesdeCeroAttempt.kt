package app.dorberex.desktop

import app.dorberex.protocol.DesdeCeroPlan
import app.dorberex.protocol.DesdeCeroResult
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoConfirm
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.SeKeys
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One sending attempt of a "From zero" request from [origin] to the agent of
 * [s]: it builds the confirmation with the app's SE keys and sends the request,
 * checked against the [shown] text.
 */
internal suspend fun desdeCeroAttempt(
    appState: AppState,
    rpc: suspend (String, JsonObject) -> JsonElement,
    s: ServerState,
    origin: Session,
    f: EncargoForm,
    plan: DesdeCeroPlan,
    recibir: Boolean,
    newId: String,
    shown: String,
): DesdeCeroResult = EncargoConfirm(appState.seBridge, appState.seKeys as SeKeys, appState.deviceId)
    .desdeCero(
        rpc = rpc,
        recipient = s.saved.agentId,
        person = EncargoApp.person(appState.orgView, origin.share),
        dir = origin.id, form = f, plan = plan,
        nowMs = System.currentTimeMillis(),
        reason = EncargoApp.desdeCeroReason(origin.title, plan.agente),
        sendAfterCreate = recibir,
        check = { text, hash -> EncargoApp.desdeCeroCheck(shown, text, hash) },
        withItemId = newId,
    )
