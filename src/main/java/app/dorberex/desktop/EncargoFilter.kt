package app.dorberex.desktop

import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.EncargoTargetFilter
import app.dorberex.protocol.EncargoTargets
import app.dorberex.protocol.TargetFacets
import app.dorberex.protocol.TargetFacts
import app.dorberex.protocol.TargetState
import kotlinx.serialization.json.JsonObject

/**
 * La barra de encargo comparte el estado de soporte ([TargetState]) calculado por
 * el núcleo compartido a partir de `live` y `active`.
 */
fun targetState(s: Session): TargetState = EncargoTargets.state(s.live, s.active)

/**
 * Lleva una [Session] de escritorio a su proyección genérica en JSON para que la
 * decisión la tome el núcleo compartido. Es una conversión de borde — no duplica reglas.
 */
fun encargoJson(x: Session): JsonObject = EncargoQuick.sessionJson(
    agentId = x.agentId,
    id = x.id,
    agent = x.agent,
    cwd = x.cwd,
    git = x.git,
    live = x.live,
    active = x.active,
    orphan = x.orphan,
    access = x.share?.access,
    control = x.control,
    last = x.last,
    branch = x.branch,
)

/**
 * Se le da el origen UNA vez y se obtiene el rango de proyecto de cada sesión
 * respecto de él.
 */
fun projectRankOf(origin: Session): (Session) -> Int {
    // The origin is projected once here, so each call of the returned function only projects the
    // target session.
    val o = encargoJson(origin)
    return { x -> Encargo.projectRank(Encargo.relation(o, encargoJson(x))) }
}

/** Línea de pertenencia del objetivo respecto del origen, o `null` si no la hay. */
fun projectLine(origin: Session, x: Session): String? = Encargo.projectLine(encargoJson(origin), encargoJson(x))

/**
 * Todas las decisiones del re-encargo viven en el núcleo compartido
 * ([EncargoTargets]); acá solo se arman los datos de cada sesión.
 */
private fun facts(project: (Session) -> Int): (Session) -> TargetFacts = { x ->
    TargetFacts(
        agentId = x.agentId,
        agent = x.agent,
        state = targetState(x),
        projectRank = project(x),
    )
}

/**
 * Every decision is made by EncargoTargets.filter. A session matches a text query when matches(x,
 * q) is non-null. By default no session is pending, preferred or kept, and every session gets
 * project rank 2.
 */
fun filterTargets(
    targets: List<Session>,
    f: EncargoTargetFilter,
    pending: (Session) -> Boolean = { false },
    prefer: (Session) -> Boolean = { false },
    keep: (Session) -> Boolean = { false },
    project: (Session) -> Int = { 2 },
): List<Session> = EncargoTargets.filter(targets, f, facts(project), { x, q -> matches(x, q) != null }, pending, prefer, keep)

/** Opciones reales de cada faceta (ver [Facet]). */
fun targetFacets(targets: List<Session>, pending: (Session) -> Boolean = { false }, project: (Session) -> Int = { 2 }) =
    EncargoTargets.facets(targets, facts(project), pending)
