package app.dorberex.protocol

/** Si una sesión puede recibir un encargo ahora; el orden es la preferencia. */
enum class TargetState { Libre, Permiso, Trabajando, SinHooks, Apagada }

/** Lo que el filtro de destinos necesita saber de cada sesión. */
data class TargetFacts(val agentId: String, val agent: String, val state: TargetState, val projectRank: Int)

/**
 * La búsqueda y las facetas elegidas en la lista de destinos. Un conjunto vacío no filtra;
 * [proyecto] deja solo las del mismo proyecto (rango < 2); [pendientes], las que tienen un encargo en curso.
 */
data class EncargoTargetFilter(
    val query: String = "",
    val servers: Set<String> = emptySet(),
    val agents: Set<String> = emptySet(),
    val states: Set<TargetState> = emptySet(),
    val proyecto: Boolean = false,
    val pendientes: Boolean = false,
)

/** Las opciones reales de cada faceta, con cuántas sesiones tiene cada una (en orden de aparición). */
data class TargetFacets(
    val servers: Map<String, Int>,
    val agents: Map<String, Int>,
    val states: Map<TargetState, Int>,
    val proyecto: Int,
    val pendientes: Int,
)

/** Las decisiones sobre a qué sesiones se les puede encargar algo. */
object EncargoTargets {
    fun state(live: String?, active: Boolean): TargetState = when (live) {
        "waiting" -> TargetState.Libre
        "permission", "question" -> TargetState.Permiso
        null -> if (active) TargetState.SinHooks else TargetState.Apagada
        else -> TargetState.Trabajando
    }

    /**
     * Filtra y ordena los destinos. [keep] siempre queda (la elegida); el resto pasa por la búsqueda
     * ([matches]) y las facetas. Orden: [prefer] primero, luego por estado y por rango de proyecto;
     * a igualdad, el orden recibido.
     */
    fun <T> filter(
        items: List<T>, f: EncargoTargetFilter, facts: (T) -> TargetFacts, matches: (T, String) -> Boolean,
        pending: (T) -> Boolean, prefer: (T) -> Boolean, keep: (T) -> Boolean,
    ): List<T> {
        val q = f.query.trim()
        val fx = items.associateWith(facts)
        return items.filter { x ->
            val t = fx.getValue(x)
            keep(x) || ((q.isEmpty() || matches(x, q)) &&
                (f.servers.isEmpty() || t.agentId in f.servers) &&
                (f.agents.isEmpty() || t.agent in f.agents) &&
                (f.states.isEmpty() || t.state in f.states) &&
                (!f.proyecto || t.projectRank < 2) &&
                (!f.pendientes || pending(x)))
        }.sortedWith(compareBy<T> { !prefer(it) }.thenBy { fx.getValue(it).state }.thenBy { fx.getValue(it).projectRank })
    }

    fun <T> facets(items: List<T>, facts: (T) -> TargetFacts, pending: (T) -> Boolean): TargetFacets {
        val fx = items.map(facts)
        fun <K> count(key: (TargetFacts) -> K) = fx.groupingBy(key).eachCount()
        return TargetFacets(
            servers = count { it.agentId },
            agents = count { it.agent },
            states = count { it.state },
            proyecto = fx.count { it.projectRank < 2 },
            pendientes = items.count(pending),
        )
    }
}

/**
 * Lo que la sesión de origen ya les encargó a otras, según los libros de encargos de cada servidor
 * ([books] por agentId). Un encargo cuenta como pendiente mientras no termine y su permiso siga vigente.
 */
class EncargoRelated(agentId: String, sessionId: String, books: Map<String, EncargoBook>, private val now: Long) {
    private val origin = EncargoRef(agentId, sessionId)
    private val sent: List<Pair<EncargoItem, EncargoGrant?>> = books.values.flatMap { b ->
        b.items.values.filter { it.from == origin }.map { it to it.grant?.let { h -> b.grants[h] } }
    }.distinctBy { it.first.ref }

    /** Ya se le encargó algo antes. */
    fun before(agentId: String, sessionId: String): Boolean = sent.any { it.first.to == EncargoRef(agentId, sessionId) }

    /** Tiene un encargo del origen en curso. */
    fun pending(agentId: String, sessionId: String): Boolean = sent.any { (e, g) ->
        e.to == EncargoRef(agentId, sessionId) && !e.over && (g == null || g.vigente(now))
    }
}
