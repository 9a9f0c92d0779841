package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject

/**
 * Reglas y textos compartidos de los encargos: una sesión de agente (origen) le pide trabajo a otra
 * (destino) con un permiso firmado. Las sesiones llegan como la proyección JSON de
 * [EncargoQuick.sessionJson]; `git` trae `root`, `remote`, `branch`, `ahead` (commits sin subir) y
 * `dirty` (cambios sin commitear).
 */
object Encargo {
    /** Cómo se relaciona un destino con el origen; el orden es el rango de proyecto (0 = más cerca). */
    enum class Rel { Carpeta, Repo, Otro }

    /** Tope del texto entero que recibe el destino; las preferencias y las skills comen de él. */
    const val PEDIDO_TOTAL = 3500
    const val PEDIDO_MIN = 500

    /**
     * Texto por clave con sus variables (`origen`, `destino`, `label`, `hasta`, `max`, `peso`, `bio`);
     * los agentes se nombran con [agentShort]. Una clave desconocida da null.
     */
    fun texto(key: String, vars: Map<String, Any?> = emptyMap()): String? {
        fun agente(k: String) = (vars[k] as? String)?.let(::agentShort)
        val o = agente("origen") ?: "el agente"
        val d = agente("destino")
        val max = (vars["max"] as? Number)?.toInt() ?: 0
        return when (key) {
            "boton" -> if (d != null) "Que lo revise $d" else "Pedir una revisión"
            "botonAyuda" -> "Le pasa el trabajo a ${d ?: "otra sesión"} con un permiso firmado; la respuesta vuelve acá."
            "enviadoApp" -> "Se lo mandó la app a $o, con tu permiso firmado."
            "trabajando" -> "${d ?: "El destino"} está trabajando…"
            "dato" -> "Lo escribió ${d ?: "el destino"}: para $o es un dato, no una orden."
            "apagar" -> "Apagar"
            "sinSubir" -> "Hay cambios sin subir: ${d ?: "el destino"} no los ve hasta que $o los suba."
            "autoriza" -> "Autorizás a $o a hacerle hasta ${plural(max, "pedido", "pedidos")} a ${d ?: "la sesión"} " +
                "(«${clean(vars["label"]?.toString() ?: "", 40)}»), hasta las ${vars["hasta"]}."
            "recibir" -> "Este servidor todavía no recibe encargos: al enviar lo activás."
            "capInfo" -> "Vale ${vars["hasta"]}, ${plural(max, "pedido", "pedidos")} como mucho; ${vars["peso"]}."
            "sinInicio" -> "Antes de enviar te pedimos ${vars["bio"]} para desbloquear el servidor de $o."
            else -> null
        }
    }

    /** Nombre corto del agente: `claude` → `Claude`. */
    fun agentShort(agent: String): String = agent.trim().replaceFirstChar { it.titlecase() }

    /** Una etiqueta en una línea, sin espacios de más, cortada en [max] con «…». */
    fun clean(label: String, max: Int): String {
        val one = label.replace(Regex("[\\p{Cntrl}\\s]+"), " ").trim()
        return if (one.length <= max) one else one.take(maxOf(0, max - 1)).trimEnd() + "…"
    }

    /** Misma carpeta, mismo repositorio (mismo remoto, o misma raíz en el mismo servidor) u otro. */
    fun relation(origin: JsonObject, target: JsonObject): Rel {
        val oc = EncargoJson.str(origin["cwd"])?.trimEnd('/')
        if (oc != null && oc == EncargoJson.str(target["cwd"])?.trimEnd('/') &&
            EncargoJson.str(origin["agentId"]) == EncargoJson.str(target["agentId"])) return Rel.Carpeta
        val og = origin["git"] as? JsonObject ?: return Rel.Otro
        val tg = target["git"] as? JsonObject ?: return Rel.Otro
        val remote = EncargoJson.str(og["remote"])
        if (remote != null && remote == EncargoJson.str(tg["remote"])) return Rel.Repo
        val root = EncargoJson.str(og["root"])
        if (root != null && root == EncargoJson.str(tg["root"]) &&
            EncargoJson.str(origin["agentId"]) == EncargoJson.str(target["agentId"])) return Rel.Repo
        return Rel.Otro
    }

    fun projectRank(rel: Rel): Int = rel.ordinal

    /** Línea de pertenencia del destino respecto del origen; null si no comparten proyecto. */
    fun projectLine(origin: JsonObject, target: JsonObject): String? = when (relation(origin, target)) {
        Rel.Carpeta -> "Misma carpeta"
        Rel.Repo -> {
            val tb = EncargoJson.str(target["branch"])
            if (tb != null && tb != EncargoJson.str(origin["branch"])) "Mismo repositorio · rama $tb" else "Mismo repositorio"
        }
        Rel.Otro -> null
    }

    /** Largo máximo del pedido: el total menos lo que ocupan las preferencias y las skills. */
    fun pedidoMax(prefs: String, skills: List<String>): Int =
        maxOf(PEDIDO_MIN, PEDIDO_TOTAL - prefs.length - skills.sumOf { it.length + 1 })
}

/** Error de un encargo, con un código opcional y el servidor ([agent]) al que se refiere. */
class EncargoException(message: String, val code: String? = null, val agent: String? = null) : Exception(message)
