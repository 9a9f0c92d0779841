package app.dorberex.desktop.ui

import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.protocol.EncargoMapa
import app.dorberex.protocol.Mapa
import kotlin.math.abs

/** Las cajas clicables del mapa: columnas + nodos + marcos. */
private fun elegibles(m: Mapa): List<Elegible> {
    val columnas = m.columnas.map {
        // Una columna toma como alto el de la cabecera del mapa.
        Elegible(it.key, it.x, it.y, it.w, m.cabeza)
    }
    val nodos = m.nodos.map { Elegible(it.key, it.x, it.y, it.w, it.h) }
    val marcos = m.marcos.map { Elegible(it.key, it.x, it.y, it.w, it.h) }
    // This order breaks ties. `minByOrNull` keeps the first minimum, so a column beats a node or
    // frame at equal score.
    return columnas + nodos + marcos
}

/** Mover la selección por la CLAVE del host (no por índice visible): pasa a la
 *  caja más cercana en la dirección pulsada. Un `sel` sin caja arranca por la inicial. */
fun mapaMover(m: Mapa, sel: String?, dir: String): String? {
    val es = elegibles(m)
    // A null or vanished `sel` returns the initial key, which may itself be null.
    val cur = es.firstOrNull { it.key == sel } ?: return mapaInicial(m)
    val otros = es.filter { it.key != cur.key }
    // Candidatos en la dirección; si no hay, cualquier otra caja por la misma relación de centros.
    val enDireccion = otros.filter {
        // Any `dir` other than "der", "izq" or "abajo" is treated as up.
        when (dir) {
            "der" -> it.x >= cur.x + cur.w
            "izq" -> it.x + it.w <= cur.x
            "abajo" -> it.y >= cur.y + cur.h
            else -> it.y + it.h <= cur.y
        }
    }
    // The fallback compares centres only, so it can pick boxes that overlap `cur`.
    val cands = enDireccion.ifEmpty {
        otros.filter {
            when (dir) {
                "der" -> it.cx > cur.cx
                "izq" -> it.cx < cur.cx
                "abajo" -> it.cy > cur.cy
                else -> it.cy < cur.cy
            }
        }
    }
    // La más cercana, pesando la desviación sobre el eje perpendicular a la dirección.
    return cands.minByOrNull { c ->
        val dx = abs(c.cx - cur.cx)
        val dy = abs(c.cy - cur.cy)
        // Perpendicular deviation counts double, so staying in line wins. Moving "der": dx=10,
        // dy=0 scores 10, while dx=4, dy=4 scores 12, so the first box is chosen.
        if (dir == "der" || dir == "izq") dx + 2 * dy else dy + 2 * dx
    }?.key ?: cur.key
}

/** La clave del elemento ENFOCADO del mapa: el seleccionado si sigue en el mapa,
 *  o la inicial si no. */
fun mapaElegido(m: Mapa, sel: String?): String? {
    val vigente = sel != null && (
        m.columnas.any { it.key == sel } || m.nodos.any { it.key == sel } || m.marcos.any { it.key == sel }
    )
    return if (vigente) sel else mapaInicial(m)
}

/** Título del panel de detalle del elemento seleccionado: el texto del nodo
 *  «+ N ▸», o si no el título de su detalle. Null si no hay. */
fun mapaTitulo(m: Mapa, sel: String?, tz: ((Long) -> Int?)? = null): String? {
    if (sel == null) return null
    val mas = m.nodos.firstOrNull { it.key == sel && it.tipo == "mas" }
    // "mas" nodes take their title from the expand text, never from `detalle`.
    if (mas != null) return EncargoMapa.masTexto(mas.n, mas.abierta)
    return EncargoMapa.detalle(m, sel, tz)?.titulo
}

/** Clave de la caja por la que arranca el mapa: la que el host marque, si no la
 *  primera sesión, si no la primera columna. Null solo si no hay ninguna. */
fun mapaInicial(m: Mapa): String? =
    m.inicial ?: m.nodos.firstOrNull { it.tipo == "sesion" }?.key ?: m.columnas.firstOrNull()?.key

/**
 * Enter sobre el elemento seleccionado:
 * · nodo «+ N ▸» → expande/colapsa la red
 * · subagente → abre la sesión de su nodo madre
 * · sesión → la abre · lote → lo abre.
 */
fun mapaEnter(state: AppState, m: Mapa, sel: String?) {
    // Only nodes react to Enter. Columns, frames and unknown keys do nothing.
    val n = m.nodos.firstOrNull { it.key == sel } ?: return
    when (n.tipo) {
        "sesion" -> state.sessions
            .firstOrNull { it.agentId == n.agentId && it.id == n.sessionId }
            ?.let { state.openSession(it) }
        "mas" -> state.mapaAlternar(n.agentId)
        "subagente" -> n.de?.let { de ->
            m.nodos.firstOrNull { it.key == de }?.let { madre ->
                state.sessions
                    .firstOrNull { it.agentId == madre.agentId && it.id == madre.sessionId }
                    ?.let { state.openSession(it) }
            }
        }
        "lote" -> n.id?.let { state.openLote(it) }
    }
}

/** Una caja elegible para `mapaMover`: centro y medidas para ordenar por cercanía. */
private data class Elegible(val key: String, val x: Int, val y: Int, val w: Int, val h: Int) {
    /**
     * Integer division rounds down: x=0, w=5 gives cx=2.
     */
    val cx get() = x + w / 2
    val cy get() = y + h / 2
}
