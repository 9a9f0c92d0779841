package app.dorberex.desktop

import app.dorberex.protocol.DesdeCeroPlan
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoDestino
import app.dorberex.protocol.EncargoException
import app.dorberex.protocol.EncargoForm
import app.dorberex.desktop.ui.sheetCall
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Repartir (refused while the server receives none), its lote, fijar, revoke; prefs and desde cero. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RepartirTest {
    /**
     * Must stay above the fields, since initializers run in declaration order and the fixture and
     * the AppState are built right after it.
     */
    init { freshHome(); System.setProperty("dorberex.se", "stand-in") }
    private val fx = StandInFixture("demo")
    private val st = AppState()
    private val srv = fx.pairOnline(st)
    /**
     * Three sessions: ids[0] sends and the other two receive.
     */
    private val ids = List(3) { fx.servers[0].work.start("claude", fx.root, null).id }
    private fun ses(id: String) = st.sessions.firstOrNull { it.id == id }
    /**
     * Blocks the test thread until the suspending call returns on Main, so an exception it throws
     * reaches the caller, which assertFailsWith relies on.
     */
    private fun <T> ui(f: suspend () -> T): T = runBlocking(Dispatchers.Main) { f() }

    init { waitFor(what = "sesiones libres") { ids.all { ses(it)?.live == "waiting" } && st.encargosSupport[srv.saved.agentId] == true } }

    @Test
    fun repartirListsItsLoteFijarPinsAndRevokeCutsTheGrant() {
        val from = ses(ids[0])!!
        // The destinos are the two sessions after ids[0], both on this server's agentId.
        val f = EncargoForm().copy(destinos = ids.drop(1).map { EncargoDestino(srv.saved.agentId, it) })
        onUi { st.setReceive(srv, false) }
        waitFor(what = "no recibe") { !srv.encargos.receive }
        // The same arguments are used both times, so only the server's receive flag differs
        // between the refused attempt and the accepted one.
        fun send() = ui { st.repartirSendAttempt(f, from, 2, null, "echo repartido", "Revisión", "repartir", null, null) }
        assertTrue("no recibe encargos" in assertFailsWith<EncargoException> { send() }.message.orEmpty())

        onUi { st.setReceive(srv, true) }
        waitFor(what = "recibe") { srv.encargos.receive }
        val r = send()
        // One ref for each of the two destinos, under the server's agentId.
        assertEquals(2, r.refs[srv.saved.agentId]?.size)
        // Waits until the server holds exactly one lote, the one this send returned, with both
        // destinos answered.
        waitFor(30_000, "las dos respuestas") {
            srv.encargos.lotes.singleOrNull()?.let { l -> l.id == r.lote && l.destinos.size == 2 && l.destinos.all { it.e.state == "answered" } } == true
        }
        val lote = srv.encargos.lotes.single()
        assertTrue(lote.destinos.all { "repartido" in it.e.answer.orEmpty() }, lote.toString())

        // fijarEncargo with true must leave the sending session pinned; st.log serves as the
        // failure message.
        ui { fijarEncargo(st.rpcFor(srv)!!, st, true, from, srv) }
        assertTrue(ses(from.id)!!.pinned, st.log)
        // togglePin on a pinned session unpins it.
        onUi { st.togglePin(ses(from.id)!!) }
        waitFor(what = "desfijada") { ses(from.id)?.pinned == false }

        val g = srv.encargos.grants.getValue(lote.destinos.first().e.grant!!)
        // Revokes through the same sheetCall path a sheet uses, then refetches encargos so the
        // grant's new state arrives.
        onUi { st.sheetCall(srv.saved.agentId, "encargos.revocar", buildJsonObject { put("hash", g.hash) }, "cortar", {}) { st.fetchEncargos(it) } }
        // vigente at the current time turning false means the grant has been cut.
        waitFor(what = "permiso cortado") { srv.encargos.grants[g.hash]?.vigente(System.currentTimeMillis()) == false }
    }

    @Test
    fun prefsAreSavedAndDesdeCeroStartsASessionWithTheRequest() {
        ui { st.saveEncargoPrefs("respondé corto") }
        assertEquals("respondé corto", ui { st.requestEncargoPrefs() }.text)
        onUi { st.setReceive(srv, true) }
        waitFor(what = "recibe") { srv.encargos.receive }

        val origin = ses(ids[0])!!
        // The new session's id is chosen on the client before the call, and the result's ref must
        // echo it back.
        val newId = EncargoApp.newSessionId()
        val plan = DesdeCeroPlan("claude", fx.root.path, "echo desde-cero")
        val r = ui { desdeCeroAttempt(st, st.rpcFor(srv)!!, srv, origin, st.withExtras(EncargoForm(), listOf(origin.agentId)), plan, true, newId, plan.texto) }
        assertEquals(newId, r.ref)
        // The reload is what brings the new session into st.sessions.
        ui { desdeCeroReloadAndFetch(st, srv) }
        assertTrue(ses(newId) != null, "sesión nueva")
        waitFor(30_000, "respuesta de la sesión nueva") { srv.encargos.items[newId]?.state == "answered" }
        assertTrue("desde-cero" in srv.encargos.items[newId]!!.answer.orEmpty(), srv.encargos.items[newId].toString())
        // The prefs saved at the start of this test end up on the grant that desde cero creates.
        assertEquals("respondé corto", srv.encargos.grants[r.grant]?.prefs)
    }
}
