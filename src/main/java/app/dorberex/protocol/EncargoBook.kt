package app.dorberex.protocol

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Lectura tolerante de los JSON de encargos: un campo ausente o de otro tipo da null. */
internal object EncargoJson {
    fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun bool(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.booleanOrNull
    fun int(e: JsonElement?): Int? = long(e)?.toInt()

    /** Milisegundos: un número, un número en texto o una fecha ISO. */
    fun long(e: JsonElement?): Long? {
        val p = e as? JsonPrimitive ?: return null
        if (p === JsonNull) return null
        return p.longOrNull ?: p.contentOrNull?.toDoubleOrNull()?.toLong()
            ?: p.contentOrNull?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
    }

    fun strings(e: JsonElement?): List<String>? = (e as? JsonArray)?.mapNotNull { str(it) }
    fun objects(e: JsonElement?): List<JsonObject> = (e as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
}

/** Una sesión en un servidor. */
data class EncargoRef(val agentId: String, val sessionId: String) {
    val key: String get() = "$agentId|$sessionId"

    companion object {
        fun of(e: JsonElement?): EncargoRef? {
            val o = e as? JsonObject ?: return null
            return EncargoRef(EncargoJson.str(o["agentId"]) ?: return null, EncargoJson.str(o["sessionId"]) ?: return null)
        }
    }
}

/**
 * Un encargo enviado. [state]: `sent` (enviado, el destino aún no lo tomó), `working`, `permission`
 * (el destino espera un permiso tuyo), `answered`, `failed`, `expired` o `revoked`. [confianza]: el
 * destino espera que aceptes confiar en su carpeta.
 */
data class EncargoItem(
    val ref: String,
    val state: String,
    val from: EncargoRef?,
    val to: EncargoRef,
    val grant: String? = null,
    val at: Long = 0L,
    val answer: String? = null,
    val error: String? = null,
    val confianza: Boolean? = null,
    val lote: String? = null,
    val loteTitulo: String? = null,
) {
    val over: Boolean get() = state in TERMINAL

    companion object {
        val TERMINAL = setOf("answered", "done", "failed", "expired", "revoked", "canceled")

        fun of(o: JsonObject): EncargoItem? {
            val lote = o["lote"] as? JsonObject
            return EncargoItem(
                ref = EncargoJson.str(o["ref"]) ?: return null,
                state = EncargoJson.str(o["state"]) ?: "sent",
                from = EncargoRef.of(o["from"]),
                to = EncargoRef.of(o["to"]) ?: return null,
                grant = EncargoJson.str(o["grant"]),
                at = EncargoJson.long(o["at"]) ?: 0L,
                answer = EncargoJson.str(o["answer"]),
                error = EncargoJson.str(o["error"]),
                confianza = EncargoJson.bool(o["confianza"]),
                lote = lote?.let { EncargoJson.str(it["id"]) },
                loteTitulo = lote?.let { EncargoJson.str(it["titulo"]) },
            )
        }
    }
}

/**
 * Un permiso firmado: [from] puede pedirles a las sesiones [targets] hasta [max] encargos ([used]
 * usados) hasta [exp] (ms). Lleva las preferencias y skills que acompañan cada pedido.
 */
data class EncargoGrant(
    val hash: String,
    val targets: Set<String>,
    val exp: Long,
    val max: Int,
    val used: Int = 0,
    val prefs: String = "",
    val skills: List<String>? = null,
    val form: EncargoForm? = null,
    val from: EncargoRef? = null,
    val revoked: Boolean = false,
) {
    fun vigente(nowMs: Long): Boolean = !revoked && exp > nowMs

    companion object {
        fun of(o: JsonObject): EncargoGrant? {
            val max = EncargoJson.int(o["max"]) ?: 1
            return EncargoGrant(
                hash = EncargoJson.str(o["hash"]) ?: return null,
                targets = EncargoJson.strings(o["targets"])?.toSet() ?: emptySet(),
                exp = EncargoJson.long(o["exp"]) ?: 0L,
                max = max,
                used = EncargoJson.int(o["used"]) ?: 0,
                prefs = EncargoJson.str(o["prefs"]) ?: "",
                skills = EncargoJson.strings(o["skills"]),
                form = (o["form"] as? JsonObject)?.let { EncargoForm.of(it) },
                from = EncargoRef.of(o["from"]),
                revoked = EncargoJson.bool(o["revoked"]) == true,
            )
        }
    }
}

/** Un destino de un reparto. */
data class EncargoDestino(val agentId: String, val sessionId: String)

/**
 * Límites de un permiso nuevo: vigencia en [horas], [max] pedidos, minutos por pedido, consultas,
 * una [nota] para el agente, y las preferencias y skills que van con cada pedido. [destinos] son
 * las sesiones de un reparto.
 */
data class EncargoForm(
    val horas: Int = 2,
    val max: Int = 3,
    val minPorEncargo: Int = 10,
    val consultas: Int = 0,
    val nota: String = "",
    val prefs: String = "",
    val skills: List<String> = emptyList(),
    val destinos: List<EncargoDestino> = emptyList(),
) {
    /** Los servidores que reciben el reparto: el del origen (al que vuelven las respuestas) y los de los destinos. */
    fun servers(fromAgentId: String): Iterable<String> = (listOf(fromAgentId) + destinos.map { it.agentId }).distinct()

    fun json(): JsonObject = JsonObject(mapOf(
        "horas" to JsonPrimitive(horas), "max" to JsonPrimitive(max),
        "minPorEncargo" to JsonPrimitive(minPorEncargo), "consultas" to JsonPrimitive(consultas),
        "nota" to JsonPrimitive(nota),
    ))

    companion object {
        fun of(o: JsonObject): EncargoForm {
            val d = EncargoForm()
            return EncargoForm(
                horas = EncargoJson.int(o["horas"]) ?: d.horas,
                max = EncargoJson.int(o["max"]) ?: d.max,
                minPorEncargo = EncargoJson.int(o["minPorEncargo"]) ?: d.minPorEncargo,
                consultas = EncargoJson.int(o["consultas"]) ?: d.consultas,
                nota = EncargoJson.str(o["nota"]) ?: "",
            )
        }
    }
}

/** Un reparto: el mismo pedido a varias sesiones. Cada destino lleva su encargo [Destino.e]. */
data class EncargoLote(val id: String, val titulo: String, val destinos: List<Destino>) {
    data class Destino(val e: EncargoItem)

    /** Aviso cuando todos los destinos terminaron; null mientras alguno siga en curso. */
    fun aviso(): Pair<String, AvisoRuta>? {
        if (destinos.isEmpty() || destinos.any { !it.e.over }) return null
        val ok = destinos.count { it.e.state == "answered" || it.e.state == "done" }
        return "«${Encargo.clean(titulo, 40)}»: respondieron $ok de ${destinos.size}" to AvisoRuta(id)
    }
}

/** Adónde lleva un aviso de reparto: el lote y, si lo hay, la sesión de origen (`agentId|sessionId`). */
data class AvisoRuta(val lote: String, val session: String? = null)

/**
 * Lo que se sabe de los encargos de un servidor: los encargos por ref, los permisos por hash y su
 * configuración ([receive]: recibe encargos; [inicio]: el servidor arranca el encargo al firmar;
 * [notaReady]: admite la nota para el agente). Inmutable: cada respuesta o evento da otro.
 */
data class EncargoBook(
    val items: Map<String, EncargoItem> = emptyMap(),
    val grants: Map<String, EncargoGrant> = emptyMap(),
    val inicio: Boolean = false,
    val notaReady: Boolean = false,
    val receive: Boolean = false,
    val receiveUntil: Long? = null,
) {
    /** Los repartos, en orden de llegada, con sus destinos. */
    val lotes: List<EncargoLote>
        get() = items.values.filter { it.lote != null }.sortedBy { it.at }.groupBy { it.lote!! }
            .map { (id, l) -> EncargoLote(id, l.first().loteTitulo ?: "Reparto", l.map { EncargoLote.Destino(it) }) }

    /**
     * Une la respuesta de `encargos.list` (`items`, `grants`, `config`). Con [sessionId] reemplaza lo
     * de esa sesión de origen y deja el resto; sin él, reemplaza todo.
     */
    fun withList(reply: JsonElement, sessionId: String? = null): EncargoBook {
        val o = reply as? JsonObject ?: return this
        val mine = { r: EncargoRef? -> sessionId == null || r?.sessionId == sessionId }
        val its = items.filterValues { !mine(it.from) } +
            EncargoJson.objects(o["items"]).mapNotNull { EncargoItem.of(it) }.associateBy { it.ref }
        val grs = grants.filterValues { !mine(it.from) } +
            EncargoJson.objects(o["grants"]).mapNotNull { EncargoGrant.of(it) }.associateBy { it.hash }
        val b = copy(items = its, grants = grs)
        return (o["config"] as? JsonObject)?.let { b.withConfig(it) } ?: b
    }

    /** Aplica un evento: `encargo` (un encargo), `encargo.grant` (un permiso), `encargo.config`. */
    fun withEvent(ev: String, data: JsonElement): EncargoBook {
        val o = data as? JsonObject ?: return this
        return when (ev) {
            "encargo" -> EncargoItem.of(o)?.let { copy(items = items + (it.ref to it)) } ?: this
            "encargo.grant" -> EncargoGrant.of(o)?.let { copy(grants = grants + (it.hash to it)) } ?: this
            "encargo.config" -> withConfig(o)
            else -> this
        }
    }

    private fun withConfig(o: JsonObject): EncargoBook = copy(
        receive = EncargoJson.bool(o["receive"]) ?: receive,
        inicio = EncargoJson.bool(o["inicio"]) ?: inicio,
        notaReady = EncargoJson.bool(o["nota"]) ?: notaReady,
        receiveUntil = if ("until" in o) EncargoJson.long(o["until"]) else receiveUntil,
    )
}
