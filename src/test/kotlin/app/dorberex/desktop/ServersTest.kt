package app.dorberex.desktop

import androidx.compose.ui.ImageComposeScene
import app.dorberex.protocol.RpcException
import app.dorberex.stub.answer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Pair/forget, connect/offline/reconnect, server events, approval (a locked action held until approved): AppState against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServersTest {
    /**
     * Placed first because field initializers run in declaration order after it.
     */
    init { freshHome() }
    private val fx = StandInFixture("demo", "otro")
    private val state = AppState()
    private val demo = fx.pairOnline(state, 0)
    private val otro = fx.pairOnline(state, 1)
    private val fx3 = StandInFixture("tres")

    /**
     * Agent ids persisted in Store, used to check that forgetting and undo reach storage and not
     * only memory.
     */
    private fun saved() = Store.servers().map { it.agentId }

    @Test
    fun pairForgetAndUndo() {
        // onUi hands back pair's result, which must not be null.
        assertNotNull(onUi { state.pair("dorberex1.roto") })
        waitFor { otro.online }
        assertEquals("en línea", otro.status)
        assertTrue(otro.saved.agentId in saved())

        onUi { state.forgetServer(otro) }
        assertFalse(otro in state.servers)
        assertFalse(otro.saved.agentId in saved())
        // undoForget restores the forgotten server both in the list and in storage, and the server
        // then comes back online.
        onUi { state.undoForget() }
        assertTrue(otro in state.servers)
        assertTrue(otro.saved.agentId in saved())
        waitFor(what = "otro de vuelta") { otro.online }
    }

    @Test
    fun addServerOpensAgainAfterAPairingAndClosesOnTheNext() {
        // Two servers are paired already: "Agregar servidor" stays open until a pairing made while it shows.
        onUi { state.openAddServer() }
        val scene = onUi { ImageComposeScene(1440, 900) { MainScreen(state) } }
        // The second render advances the scene clock by one second (1_000_000_000 ns).
        onUi { scene.render(); scene.render(1_000_000_000) }
        assertTrue(state.pairOpen)
        // Pairing tres while the sheet shows is what the next render must answer by closing it.
        fx3.pairOnline(state)
        onUi { scene.render(2_000_000_000); scene.close() }
        assertFalse(state.pairOpen)
    }

    @Test
    fun closedHubMarksItsServersThenReconnects() {
        waitFor { demo.online && otro.online }
        val old = demo.channel
        // demo leaves the hub for a while: it stays offline long enough to be marked gone.
        val away = fx.hub.servers.remove(demo.saved.agentId)!!
        // Dropping the hub's client cuts both servers at once, since both are on this hub.
        onUi { state.clients[demo.saved.hub]!!.drop() }
        waitFor(what = "ambos caídos") { !demo.online && !otro.online }
        assertEquals("reconectando…", demo.status)
        assertEquals("reconectando…", otro.status)
        waitFor(what = "otro vuelve") { otro.online }
        // demo stops reconnecting and its status turns to one starting with sin conexión.
        waitFor(what = "demo desaparecido") { !demo.reconnecting && demo.status.startsWith("sin conexión:") }
        fx.hub.servers[away.id] = away
        // Allows 20 seconds for demo to return, and it must come back on a new channel.
        waitFor(20_000, "demo vuelve") { demo.online }
        assertNotSame(old, demo.channel)
    }

    @Test
    fun changedEventReloadsShells() {
        waitFor { demo.online }
        // Another device opens a shell on demo: the server says `changed` and the list follows.
        val (name, _) = fx.servers[0].work.newShell(null, fx.root, 80, 24)
        waitFor(what = "la shell nueva") { state.shells.any { it.agentId == demo.saved.agentId && it.name == name } }
    }

    @Test
    fun approvalApprovedRunsHeldActionDeniedIsMarked() {
        waitFor { demo.online }
        val retried = AtomicInteger()
        // A forbidden error is no approval case: askAccess returns false, and since retried ends
        // at 1, this action never runs.
        assertFalse(onUi { state.askAccess(demo, RpcException("no", "forbidden"), "nada") { retried.incrementAndGet() } })
        // A locked error makes askAccess return true and holds the block until approval.
        assertTrue(onUi { state.askAccess(demo, RpcException("bloqueado", "locked"), "probar") { retried.incrementAndGet() } })
        waitFor(what = "el código") { demo.approval != null }
        assertTrue(fx.servers[0].answer(demo.approval!!.code, ok = true))
        waitFor(what = "aprobado") { demo.approval == null }
        assertTrue(demo.elevatedUntil > System.currentTimeMillis())
        // Only the held locked action ran, and it ran once.
        assertEquals(1, retried.get())

        onUi { state.requestAccess(demo) }
        waitFor(what = "otro código") { demo.approval != null }
        // A denied code leaves approval with status denied and runs nothing further.
        assertTrue(fx.servers[0].answer(demo.approval!!.code, ok = false))
        waitFor(what = "rechazado") { demo.approval?.status == "denied" }
        assertEquals(1, retried.get())
    }

    @Test
    fun lockedActionAsksAccessAndRunsOnceApproved() {
        waitFor { otro.online }
        val srv = fx.servers[1].apply { lock = 60 }
        val id = srv.work.start("claude", fx.root, null).id
        waitFor(what = "la sesión") { state.sessions.any { it.id == id } }
        val s = state.sessions.first { it.id == id }
        // The shell computes 40+2, so hecho-42 in the output proves the retried reply really ran;
        // the escaped dollar keeps Kotlin from interpolating it.
        onUi { state.reply(s, "echo hecho-${'$'}((40+2))") }
        waitFor(what = "el código") { otro.approval != null }
        // While held for approval, the reply is not recorded as sent.
        assertFalse(s.key in state.lastSent)
        assertTrue(srv.answer(otro.approval!!.code, ok = true))
        waitFor(what = "la respuesta reintentada") { "hecho-42" in srv.work.sessions[id]!!.proc.printed() }
        srv.lock = null
    }
}
