package app.dorberex.protocol

import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reglas y textos de la app para los encargos: opciones de límites, horas, permisos y verificación. */
object EncargoApp {
    val HORAS_OPTIONS = listOf(1, 2, 4, 6)
    val MAX_OPTIONS = listOf(1, 2, 3, 5)
    val MIN_OPTIONS = listOf(5, 10, 20, 30)
    val CONSULTAS_OPTIONS = listOf(0, 1, 3, 5)

    fun horasLabel(h: Int): String = "$h h"
    fun minLabel(m: Int): String = "$m min"

    /** Hora local `HH:MM` de [ms], con el desfasaje horario [offset] en minutos. */
    fun hhmm(ms: Long, offset: Int): String {
        val m = Math.floorMod(ms + offset * 60_000L, 86_400_000L) / 60_000L
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /**
     * Quién puede prender o apagar la recepción de encargos de un servidor: sin organización, vos;
     * en una, quien la administra. (Los callers no dicen más; [agentId] no cambia la regla.)
     */
    @Suppress("UNUSED_PARAMETER")
    fun canConfigure(view: OrgView?, agentId: String): Boolean =
        view == null || view.admin || view.role == "owner" || view.role == "admin"

    /** La persona que firma: yo en la organización vista, y el dueño de la sesión si es compartida. */
    fun person(view: OrgView?, share: ShareInfo?): JsonObject = JsonObject(buildMap {
        view?.sub?.let { put("sub", JsonPrimitive(it)) }
        view?.org?.let { put("org", JsonPrimitive(it)) }
        share?.owner?.let { put("owner", JsonPrimitive(it)) }
    })

    /** Motivo que muestra Touch ID al crear una sesión «desde cero». */
    fun desdeCeroReason(title: String, agente: String): String =
        "crear una sesión de ${Encargo.agentShort(agente)} para «${Encargo.clean(title, 40)}»"

    /**
     * Lo que se firma tiene que ser lo que se mostró: [text] igual a [shown] (salvo espacios al
     * final) y [hash] el SHA-256 de [text]. Devuelve el error, o null si coincide.
     */
    fun desdeCeroCheck(shown: String, text: String, hash: String): String? = when {
        shown.trimEnd() != text.trimEnd() -> "El pedido cambió desde que lo viste: revisalo y volvé a enviar."
        hash != textHash(text) -> "La firma no corresponde al pedido que viste."
        else -> null
    }

    /** SHA-256 de un texto, en base64url. */
    fun textHash(text: String): String = b64u(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

    /** Id de una sesión nueva; se fija antes de enviar para que un reintento no cree otra. */
    fun newSessionId(): String = UUID.randomUUID().toString()

    fun pedidoMax(form: EncargoForm): Int = Encargo.pedidoMax(form.prefs, form.skills)

    /** Tope de espera por método: lo que crea sesiones o espera a Touch ID tarda más. */
    fun rpcTimeout(method: String): Long = when (method) {
        "agent.start", "encargos.desdeCero", "encargos.repartir", "encargos.config" -> 90_000L
        else -> 20_000L
    }

    /**
     * Si el servidor admite encargos según `org.status`: el campo `encargos` (booleano u objeto) o
     * `encargos` en `features`. Null cuando la respuesta no lo dice.
     */
    fun supported(orgStatus: JsonElement): Boolean? {
        val o = orgStatus as? JsonObject ?: return null
        when (val e = o["encargos"]) {
            is JsonObject -> return EncargoJson.bool(e["enabled"]) ?: true
            is JsonPrimitive -> EncargoJson.bool(e)?.let { return it }
            else -> {}
        }
        return (o["features"] as? JsonArray)?.let { f -> f.any { EncargoJson.str(it) == "encargos" } }
    }
}
