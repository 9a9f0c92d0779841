/*
 * Lays out the encargo map from one fixed book and a list of sessions, using the same projection
 * the app makes. Encargos outside any lote become plain edges, each lote becomes a node carrying
 * its destinations, and each grant becomes a permission frame. The first test checks columns,
 * folded servers, node order, counts, edges and the detail panels with their actions. The second
 * test checks that a column with more than six sessions hides the rest behind a "mas" node unless
 * its server is listed in abiertas.
 */
package app.dorberex.protocol

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/** The Mapa tab laid out from what the servers' encargos.list replies say, and its detail and actions. */
class MapaTest {
    private val now = 1_773_309_600_000L  // 2026-03-12 10:00 UTC

    /**
     * Every item is one second old at now, and lote marks an item as part of lote L.
     */
    private fun item(ref: String, state: String, from: String, to: String, lote: Boolean, grant: String) =
        """{"ref":"$ref","state":"$state","from":{"agentId":"a","sessionId":"$from"},"to":{"agentId":"a","sessionId":"$to"},
        "grant":"$grant","at":${now - 1000},"answer":null,"error":null${if (lote) ""","lote":{"id":"L","titulo":"Revisar"}""" else ""}}"""

    /**
     * Grant h1 covers s2 and s3 with two of its three uses spent; e3 points at h9, which has no
     * grant entry.
     */
    private val book = EncargoBook().withList(Json.parseToJsonElement("""{"items":[${item("e1", "answered", "s1", "s2", true, "h1")},
        ${item("e2", "working", "s1", "s3", true, "h1")},${item("e3", "sent", "s4", "s2", false, "h9")}],
        "grants":[{"hash":"h1","targets":["s2","s3"],"exp":${now + 3_600_000},"max":3,"used":2,"from":{"agentId":"a","sessionId":"s1"},"revoked":false}],
        "config":{"receive":true,"inicio":true,"nota":true,"until":null}}"""))

    private fun session(agentId: String, id: String, necesita: Boolean = false) = MapaSesion(agentId, id, "sesión $id", necesita = necesita)

    // The same projection AppState.mapa() makes of the servers' books.
    private fun armar(sesiones: List<MapaSesion>, abiertas: Set<String> = emptySet()) = EncargoMapa.armar(
        servidores = listOf(MapaServidor("a", "alfa"), MapaServidor("b", "beta")),
        sesiones = sesiones,
        encargos = book.items.values.filter { it.lote == null && it.from != null }.map { MapaEncargo(it.from!!.key, it.to.key, it.state) },
        lotes = book.lotes.map { l ->
            val first = l.destinos.first().e
            MapaLote(l.id, l.titulo, first.from!!.key, l.destinos.map { MapaEncargo(it.e.from!!.key, it.e.to.key, it.e.state) },
                enviado = first.at, enCurso = l.destinos.any { !it.e.over })
        },
        permisos = book.grants.values.map { g -> MapaPermiso(g.hash, g.from!!.key, g.targets.size, g.used, g.max, g.exp, "active") },
        todas = false, subs = false, abiertas = abiertas, now = now,
    )

    @Test
    fun layoutFromReplies() {
        // Server a has sessions s1 to s5, with s4 needing attention; server b has one session, x.
        val m = armar((1..5).map { session("a", "s$it", necesita = it == 4) } + session("b", "x"))
        // Only a gets a column and b is folded. The node list starts with s4, the session needing
        // attention, and leaves out s5, which takes part in no encargo, so four sessions are
        // counted.
        assertEquals(listOf("c:a"), m.columnas.map { it.key })
        assertEquals(listOf("beta"), m.plegados.map { it.name })
        assertEquals("s:a|s4", m.inicial)
        assertEquals(listOf("s:a|s4", "s:a|s1", "s:a|s2", "s:a|s3", "l:L"), m.nodos.map { it.key })
        assertEquals(MapaConteo(sesiones = 4, servidores = 2, enCurso = 1), m.conteo)
        assertEquals(listOf("lote" to null, "encargo" to "fin", "encargo" to null, "encargo" to null), m.aristas.map { it.tipo to it.tono })
        assertTrue(m.marcos.single().vigente)

        // The lote's detail counts e1 answered out of two and lists each destination's state in
        // order.
        val lote = EncargoMapa.detalle(m, "l:L", null)!!
        assertEquals("1 de 2 respondieron", lote.sub)
        assertEquals(listOf("respondió", "trabajando"), lote.respuestas.map { it.estado })
        assertTrue(lote.acciones.all { it.habilitada && it.lote == "L" })
        // A copy of the map with the lote no longer in progress enables the pasar action.
        val acabado = m.copy(nodos = m.nodos.map { if (it.key == "l:L") it.copy(lote = it.lote!!.copy(enCurso = false)) else it })
        assertTrue(EncargoMapa.detalle(acabado, "l:L", null)!!.acciones.single { it.id == "pasar" }.habilitada)
        // The grant's detail shows its expiry, one hour after now, as a clock time; the lambda
        // passed here returns 0.
        assertEquals("vigente hasta las 11:00", EncargoMapa.detalle(m, "p:h1") { 0 }!!.sub)
        assertEquals("responder", EncargoMapa.detalle(m, "s:a|s4", null)!!.acciones.first().id)
        // A quota at 100 % whose reset is 60 seconds ahead is rated agotada in the account view.
        val agotada = Quota("claude", "ana@x.io", 100.0, "5h", now / 1000 + 60, now / 1000)
        assertEquals("agotada", EncargoMapa.cuenta(Quotas.cuenta(agotada, now)).tono)
    }

    @Test
    fun columnFoldsPastSix() {
        // Eight sessions, all needing attention, share one server.
        val many = (1..8).map { session("a", "n$it", necesita = true) }
        val folded = armar(many)
        val mas = folded.nodos.single { it.tipo == "mas" }
        // Six session nodes stay visible, and the mas node counts the remaining 2.
        assertEquals(2, mas.n)
        assertEquals(6, folded.nodos.count { it.tipo == "sesion" })
        // With server a in abiertas all eight show, and the mas node stays to offer hiding the 2
        // again.
        val open = armar(many, abiertas = setOf("a"))
        assertEquals(8, open.nodos.count { it.tipo == "sesion" })
        assertEquals("ocultar 2 sesiones ▴", EncargoMapa.masTexto(2, open.nodos.single { it.tipo == "mas" }.abierta))
    }
}
