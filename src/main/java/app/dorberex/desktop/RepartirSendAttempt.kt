package app.dorberex.desktop

import app.dorberex.protocol.DesdeCeroPlan
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoConfirm
import app.dorberex.protocol.EncargoException
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.plural

/**
 * Un intento de envío del reparto. Si no llega el id de la nueva sesión, se
 * genera uno en este intento.
 */
internal suspend fun AppState.repartirSendAttempt(
    form: EncargoForm, from: Session, total: Int, nueva: DesdeCeroPlan?,
    texto: String, titulo: String, tipo: String,
    nuevaSessionId: String?, verificador: String?,
): app.dorberex.protocol.RepartirResult {
    // Un rpc por destino. Si falta el servidor o la conexión de uno, se corta
    // todo con la razón.
    val destinos = form.servers(from.agentId)
    // Every destination is resolved before anything is sent. The first one without a server or
    // connection throws, so no call goes out.
    val rpcs = destinos.associateWith { id ->
        val ss = serverOf(id)
            ?: throw EncargoException("No está el servidor de uno de los destinos.")
        rpcFor(ss) ?: throw EncargoException("No hay conexión con ${ss.saved.name}.", null, agent = id)
    }
    // Labels look each server up again. An id whose server is gone by then is left out instead of
    // failing.
    return EncargoConfirm(seBridge, seKeys, deviceId).repartir(
        rpcs = rpcs, from = from.agentId,
        fromPerson = EncargoApp.person(orgView, from.share), incidentId = from.id,
        form = form, at = System.currentTimeMillis(),
        resumen = "repartir a " + plural(total, "sesión", "sesiones") +
            (if (nueva != null) " (una nueva)" else ""),
        destEtiquetas = rpcs.keys.mapNotNull { id ->
            serverOf(id)?.let { id to it.saved.agentNoisePublic }
        }.toMap(),
        body = texto, title = titulo, payloadType = tipo, nueva = nueva,
        nuevaSessionId = nuevaSessionId ?: EncargoApp.newSessionId(),
        // Sin texto mostrado no hay verificación.
        desdeCeroVerif = { text, hash ->
            if (verificador == null) null
            else EncargoApp.desdeCeroCheck(verificador, text, hash)
        },
    )
}
