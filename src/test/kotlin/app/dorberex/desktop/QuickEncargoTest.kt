package app.dorberex.desktop

import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.QuickGate
import app.dorberex.stub.answer
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A quick encargo between two stand-in sessions, refused while the server receives none, resent, followed and answered. */
class QuickEncargoTest {
    /**
     * Runs once when the class loads, before any test instance exists, so the fresh home and the
     * dorberex.se property are in place for everything the tests build.
     */
    companion object { init { freshHome(); System.setProperty("dorberex.se", "stand-in") } }

    @Test
    fun quickEncargoIsRefusedThenResentFollowedAndAnswered() {
        val fx = StandInFixture("demo")
        val st = AppState()
        val srv = fx.pairOnline(st)
        val a = fx.servers[0].work.start("claude", fx.root, null).id
        val b = fx.servers[0].work.start("codex", fx.root, null).id
        fun ses(id: String) = st.sessions.firstOrNull { it.id == id }
        // Both sessions must be idle ("waiting"), and the server, looked up by its agentId, must
        // report encargo support before anything quick is tried.
        waitFor(what = "dos sesiones libres") { ses(a)?.live == "waiting" && ses(b)?.live == "waiting" && st.encargosSupport[srv.saved.agentId] == true }
        onUi { st.requestAccess(srv) }
        // Touch ID (the stand-in enclave) unlocks it; the phone's code is answered if it is asked for instead.
        waitFor(what = "desbloqueado") { srv.approval?.let { fx.servers[0].answer(it.code, ok = true) }; !st.quickLocked(ses(a)!!) }

        val origin = ses(a)!!
        // The session that quickChoice picks for origin must be b, the other idle session on the
        // server.
        val target = assertNotNull(st.quickChoice(origin).pick).session
        assertEquals(b, target.id)
        assertTrue(st.quickOffered(origin))
        // Builds the sheet text as the user would see it, with a deadline one hour out (3_600_000
        // ms); .first keeps the first element of the result, which quickSend then receives as
        // shown.
        val shown = EncargoQuick.sheetKickoff(true, target.id, target.agent, target.title, target.name, target.project,
            "echo revisado", System.currentTimeMillis() + 3_600_000L, 0, 3, "FIN", origin.agent).first
        var ok: Boolean? = null
        // ok stays null until the send finishes and calls back, and the next wait polls for
        // exactly that.
        onUi { st.quickSend(origin, target, "echo revisado", EncargoQuick.LIMITS_DEFAULT, "FIN", false, shown) { ok = it } }
        waitFor(what = "rechazado") { ok != null }
        assertEquals(false, ok)
        assertTrue("no recibe encargos" in st.quickNote.orEmpty(), st.quickNote)
        // A refused send keeps the encargo keyed by the origin session, which is what lets
        // quickResend retry it.
        assertNotNull(st.quickUnsent[origin.key])

        onUi { st.setReceive(srv, true) }
        // Resending before the gate reads Ok would meet the same refusal, so the test waits for
        // the new receive state to arrive.
        waitFor(what = "recibe") { st.quickGate(origin) == QuickGate.Ok }
        ok = null
        onUi { st.quickResend(origin) { ok = it } }
        waitFor(what = "enviado") { ok != null }
        assertEquals(true, ok, st.quickNote)
        // A successful resend clears the unsent entry and records a follow whose grantHash names a
        // grant the server now lists.
        assertEquals(null, st.quickUnsent[origin.key])
        val f = assertNotNull(st.quickFollows[origin.key])
        assertNotNull(srv.encargos.grants[f.grantHash])

        // Recomputes the card from fresh state on every call, since the item, the grant and the
        // origin's live state all change while the answer comes in.
        fun seg() = EncargoQuick.follow(f, origin.agent, ses(a)?.live, 0, EncargoQuick.itemOf(f, srv.encargos),
            srv.encargos.grants[f.grantHash], System.currentTimeMillis(), 0, null, null)
        // Allows 30 seconds because the target agent must actually run the echo and answer.
        waitFor(30_000, "respondido") { seg().over }
        assertTrue(seg().folded, seg().title)
        assertTrue("revisado" in EncargoQuick.itemOf(f, srv.encargos)!!.answer.orEmpty())
        st.quit()
    }

    @Test
    fun quickEncargoToAnotherServerIsFollowedOnTheOrigin() {
        // Two servers, demo at index 0 and otro at index 1, so the encargo crosses servers.
        val fx = StandInFixture("demo", "otro")
        val st = AppState()
        val srvs = listOf(fx.pairOnline(st, 0), fx.pairOnline(st, 1))
        val a = fx.servers[0].work.start("claude", fx.root, null).id
        val b = fx.servers[1].work.start("codex", fx.root, null).id
        fun ses(id: String) = st.sessions.firstOrNull { it.id == id }
        waitFor(what = "dos sesiones libres") { ses(a)?.live == "waiting" && ses(b)?.live == "waiting" && srvs.all { st.encargosSupport[it.saved.agentId] == true } }
        srvs.forEach { s -> onUi { st.setReceive(s, true) } }
        onUi { st.requestAccess(srvs[0]) }
        // Only the origin server is asked for approval; the wait also needs both servers' receive
        // flags to read true.
        waitFor(what = "desbloqueado") { srvs[0].approval?.let { fx.servers[0].answer(it.code, ok = true) }; !st.quickLocked(ses(a)!!) && srvs.all { it.encargos.receive } }
        var ok: Boolean? = null
        // Passes null as the shown text, unlike the first test.
        onUi { st.quickSend(ses(a)!!, ses(b)!!, "echo revisado", EncargoQuick.LIMITS_DEFAULT, "FIN", false, null) { ok = it } }
        waitFor(what = "enviado") { ok != null }
        assertEquals(true, ok, st.quickNote)

        // The follow card reads the origin's server: it learns of the encargo on otro and of its answer.
        val f = assertNotNull(st.quickFollows[ses(a)!!.key])
        fun seg() = EncargoQuick.follow(f, "claude", ses(a)?.live, 0, EncargoQuick.itemOf(f, srvs[0].encargos),
            srvs[0].encargos.grants[f.grantHash], System.currentTimeMillis(), 0, null, null)
        waitFor(30_000, "respondido") { seg().over }
        assertTrue(seg().folded, seg().title)
        st.quit()
    }
}
