package app.dorberex.desktop

import app.dorberex.protocol.EncargoDestino
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.EncargoMapa
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The Mapa shows the servers, the sessions and a reparto across two servers, as one lote in its sheet and end notice; «Parar todo» cuts its permissions and leaves what is under way running. */
class MapaJobTest {
    companion object { init { freshHome(); System.setProperty("dorberex.se", "stand-in") } }

    @Test
    fun mapaShowsServersSessionsAndLoteAndStopAllCutsItsPermissions() {
        val fx = StandInFixture("demo", "otro")
        val st = AppState()
        val srvs = listOf(fx.pairOnline(st, 0), fx.pairOnline(st, 1))
        val from = fx.servers[0].work.start("claude", fx.root, null).id
        val dest = listOf(fx.servers[0].work.start("claude", fx.root, null).id, fx.servers[1].work.start("codex", fx.root, null).id)
        fun ses(id: String) = st.sessions.firstOrNull { it.id == id }
        waitFor(what = "sesiones libres") { (dest + from).all { ses(it)?.live == "waiting" } && srvs.all { st.encargosSupport[it.saved.agentId] == true } }
        srvs.forEach { s -> onUi { st.setReceive(s, true) } }
        waitFor(what = "reciben") { srvs.all { it.encargos.receive } }

        val f = EncargoForm().copy(destinos = dest.mapIndexed { i, id -> EncargoDestino(srvs[i].saved.agentId, id) })
        val r = runBlocking(Dispatchers.Main) {
            st.repartirSendAttempt(f, ses(from)!!, 2, null, "for i in 1 2 3 4 5 6 7 8; do echo sigo; sleep 1; done", "Vigilar", "repartir", null, null)
        }
        waitFor(what = "trabajando") { srvs.all { s -> s.encargos.items.values.any { it.state == "working" } } }
        runBlocking(Dispatchers.Main) { st.recargarMapa() }
        val m = st.mapa()
        assertEquals(srvs.map { "c:${it.saved.agentId}" }, m.columnas.map { it.key })
        assertEquals((dest + from).toSet(), m.nodos.filter { it.tipo == "sesion" }.map { it.sessionId }.toSet())
        val lote = assertNotNull(m.nodos.singleOrNull { it.tipo == "lote" }, m.nodos.map { it.key }.toString())
        assertEquals(r.lote to 2, lote.id to lote.n)

        // «Parar todo» on a permiso's frame cuts it on the server that holds it, not the origin's.
        val grant = srvs[1].encargos.grants.values.single()
        onUi { st.mapaPararYa(m, "p:${grant.hash}", null) }
        waitFor(what = "permiso cortado") { srvs[1].encargos.grants[grant.hash]?.revoked == true }
        // On the lote it cuts its permissions: nobody can ask more, and what is under way goes on.
        val parar = EncargoMapa.detalle(m, lote.key, null)!!.acciones.single { it.id == "parar" }
        onUi { st.mapaPararYa(m, lote.key, parar.lote) }
        waitFor(what = "permisos cortados") { srvs[0].encargos.grants.values.all { it.revoked } }
        assertEquals("working", srvs[0].encargos.items.values.single { it.to.sessionId == dest[0] }.state)
        // The lote sheet and the end notice take the lote with both servers' parts, each destino once.
        waitFor(30_000, "aviso del reparto") { st.avisoLote?.first == "«Vigilar»: respondieron 1 de 2" }
        assertEquals(2, st.lotes().single().destinos.size)
        st.quit()
    }
}
