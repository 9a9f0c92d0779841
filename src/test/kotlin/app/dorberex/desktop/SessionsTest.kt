package app.dorberex.desktop

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Starting an agent and a new shell's terminal, through AppState against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SessionsTest {
    init { freshHome() }
    private val fx = StandInFixture("demo")
    private val state = AppState()
    private val demo = fx.pairOnline(state)

    @Test
    fun startAgentFollowsUntilTheSessionOpens() {
        onUi { state.loadAgents(demo) }
        waitFor(what = "agents.status") { demo.agents != null }
        val f = StartForm(demo.saved.agentId, "claude").apply { cwd = fx.root.path }
        onUi { state.startAgent(f) }
        // The session's cwd is matched against the root's canonical path rather than the path put
        // in the form.
        waitFor(what = "la sesión nueva") { state.sessions.any { it.agentId == demo.saved.agentId && it.cwd == fx.root.canonicalPath } }
        val id = state.sessions.first { it.cwd == fx.root.canonicalPath }.id
        waitFor(what = "su pestaña") { state.shown?.session?.id == id }
        assertTrue(state.tabs.none { it.start != null })
        assertEquals("Claude Code", state.okNote?.substringBefore(" abrió"))
    }

    @Test
    fun newShellEchoesTypedCommand() {
        onUi { state.newShell(demo) }
        val tab = state.shown!!
        waitFor(what = "la terminal") { tab.term != null }
        assertTrue(tab.key.startsWith("sh:${demo.saved.agentId}:"))
        tab.term!!.tty.write("echo hi\n".toByteArray())
        val buf = tab.term!!.widget.terminalTextBuffer
        // The buffer is locked while its lines are read and unlocked in finally, even if reading
        // throws.
        fun lines(): List<String> { buf.lock(); try { return (0 until buf.height).map { buf.getLine(it).text.trim() } } finally { buf.unlock() } }
        waitFor(what = "hi en la pantalla") { "hi" in lines() }
    }
}
