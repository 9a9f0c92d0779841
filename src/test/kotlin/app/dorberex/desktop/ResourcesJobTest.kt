package app.dorberex.desktop

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A server's live stats, and ending a process of one of its sessions (askKill, then signal), against the stand-in. */
class ResourcesJobTest {
    companion object { init { freshHome() } }

    @Test
    fun statsShowTheSessionProcessAndKillEndsIt() {
        val fx = StandInFixture("demo")
        val st = AppState()
        val demo = fx.pairOnline(st)
        // The stand-in's agent is a shell: its prompt runs as a child process of the session.
        val ses = fx.servers[0].work.start("claude", fx.root, "sleep 999")
        try {
            waitFor(what = "la sesión") { st.sessions.any { it.id == ses.id } }
            onUi { st.startStatsWatch(demo) }
            fun group() = st.statsOf(st.sessions.first { it.id == ses.id })
            waitFor(what = "stats con sleep") { group()?.top?.any { it.name == "sleep" } == true }
            val stats = demo.stats!!
            assertTrue(stats.mem.total > 0 && stats.mem.avail > 0 && stats.disks.isNotEmpty() && stats.history.isNotEmpty())
            val g = group()!!
            val p = g.top.first { it.name == "sleep" }
            assertTrue(g.procs >= 2 && p.rss > 0, "$g")
            onUi { st.askKill(demo.saved.agentId, g, p) }
            val (t, sig) = st.killAsk!!
            assertEquals("TERM" to p.pid, sig to t.proc.pid)
            onUi { st.signal(t, sig) }
            waitFor(what = "terminado") { st.killAsk == null || st.killNote != null }
            assertNull(st.killNote)
            assertTrue(ProcessHandle.of(p.pid.toLong()).map { !it.isAlive }.orElse(true))
        } finally {
            ses.proc.pty.destroyForcibly()
            st.quit()
        }
    }
}
