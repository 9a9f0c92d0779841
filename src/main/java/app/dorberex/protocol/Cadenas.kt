package app.dorberex.protocol

/** Un nodo de una cadena: una sesión (`agentId|sessionId`) con su nombre. */
data class CadenaNodo(val label: String)

/** El reparto de una fila: [de] es el nodo que lo mandó. */
data class CadenaLote(val de: String, val id: String, val titulo: String)

/** Por dónde llegó el encargo a la fila: [de] es el nodo padre. */
data class CadenaVia(val de: String?)

/**
 * Una fila de una cadena de tareas. [key]: la sesión (o `lote:<id>` para la cabeza de un reparto);
 * [arbol]: la raíz de su cadena; [tipo]: `nodo` o `lote`; [miga]: los ancestros desde el nieto de la raíz.
 */
data class CadenaFila(
    val key: String,
    val arbol: String,
    val tipo: String,
    val stableKey: String,
    val lote: CadenaLote? = null,
    val miga: List<String>? = null,
    val via: CadenaVia? = null,
)

/** Las cadenas: las filas en orden (cada árbol seguido) y los nodos por clave. */
data class Cadenas(val filas: List<CadenaFila>, val nodos: Map<String, CadenaNodo>)

/** Reglas de las cadenas de tareas armadas con los encargos. */
object EncargoCadenas {
    private fun label(c: Cadenas, k: String) = c.nodos[k]?.label ?: k.substringAfter('|').take(8)

    /** Cómo está la fila en su cadena. */
    fun relacion(f: CadenaFila, c: Cadenas): String = when {
        f.tipo == "lote" -> "reparto a " + plural(c.filas.count { it.tipo == "nodo" && it.lote?.id == f.lote?.id }, "sesión", "sesiones")
        f.via == null -> "origen"
        f.lote != null -> "en un reparto"
        else -> "encargo"
    }

    /** «vía X» cuando la fila cuelga de un intermediario (no de la raíz); si no, vacío. */
    fun via(f: CadenaFila, c: Cadenas): String =
        if (f.miga != null) f.via?.de?.let { "vía " + label(c, it) } ?: "" else ""

    /** Cuántas sesiones cuenta «Fijadas»: las de las cadenas, una vez cada una, más las fijadas sueltas. */
    fun conteo(filas: List<CadenaFila>, pins: Int): Int = filas.map { it.key }.distinct().size + pins

    /**
     * Arma las cadenas con los encargos de todos los servidores: cada encargo une su sesión de origen
     * con la de destino; las raíces son las que no recibieron ninguno. [label] nombra cada sesión.
     */
    fun de(books: Collection<EncargoBook>, label: (String) -> String?): Cadenas {
        val items = books.flatMap { it.items.values }.filter { it.from != null }.distinctBy { it.ref }.sortedBy { it.at }
        val hijos = items.groupBy { it.from!!.key }
        val recibidos = items.map { it.to.key }.toSet()
        val filas = ArrayList<CadenaFila>()
        val vistos = HashSet<String>()
        fun baja(k: String, raiz: String, camino: List<String>, lote: CadenaLote?) {
            if (!vistos.add(k)) return
            filas += CadenaFila(k, raiz, "nodo", k, lote, camino.takeIf { it.size >= 2 },
                camino.lastOrNull()?.let { CadenaVia(it) })
            val abajo = camino + k
            for ((loteId, grupo) in hijos[k].orEmpty().groupBy { it.lote }) {
                val l = loteId?.let { CadenaLote(k, it, grupo.first().loteTitulo ?: "Reparto") }
                if (l != null) filas += CadenaFila("lote:${l.id}", raiz, "lote", "lote:${l.id}", l)
                grupo.map { it.to.key }.distinct().forEach { baja(it, raiz, abajo, l) }
            }
        }
        hijos.keys.filter { it !in recibidos }.forEach { baja(it, it, emptyList(), null) }
        val claves = filas.filter { it.tipo == "nodo" }.map { it.key }
        return Cadenas(filas, claves.associateWith { CadenaNodo(label(it) ?: it.substringAfter('|').take(8)) })
    }
}
