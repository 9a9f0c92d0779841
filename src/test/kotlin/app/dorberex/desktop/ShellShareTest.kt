package app.dorberex.desktop

import app.dorberex.desktop.ui.sheetCall
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Ending a shell (KillShellSheet's shells.kill) and sharing a session (ShareSheet's session.share), through AppState on the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShellShareTest {
    init { freshHome() }
    private val fx = StandInFixture("demo")
    private val state = AppState()
    private val demo = fx.pairOnline(state)
    /**
     * Last error text sheetCall reported; once set it stays until another error replaces it.
     */
    private val note = AtomicReference<String?>()

    private fun call(method: String, params: JsonObject, what: String) {
        val done = AtomicBoolean()
        // On success the result reloads state and sets done; the error lambda stores the note.
        onUi { state.sheetCall(demo.saved.agentId, method, params, what, { note.set(it) }) { state.reload(it); done.set(true) } }
        // Returns on either outcome, so callers check note themselves.
        waitFor(what = what) { done.get() || note.get() != null }
    }

    @Test
    fun newShellIsListedAndEndingItKillsItsProcess() {
        onUi { state.newShell(demo) }
        val tab = state.shown!!
        waitFor(what = "la terminal") { tab.term != null && tab.shellName != null }
        waitFor(what = "la shell en la lista") { state.shells.any { it.name == tab.shellName } }
        // The shell's pty process is taken before the kill so its death can be checked afterwards.
        val proc = ProcessHandle.of(fx.servers[0].work.shells[tab.shellName]!!.pty.pid()).get()

        call("shells.kill", buildJsonObject { put("name", tab.shellName) }, "finalizar la shell")
        waitFor(what = "sin la shell") { state.shells.none { it.name == tab.shellName } }
        assertNull(note.get())
        assertFalse(proc.isAlive)
        // The open tab notices its shell is gone and shows a note starting with terminal cerrada.
        waitFor(what = "la terminal cerrada") { tab.term == null && tab.note?.startsWith("terminal cerrada") == true }

        // Killing the same name again fails because the shell no longer exists, and the error note
        // is set.
        call("shells.kill", buildJsonObject { put("name", tab.shellName) }, "finalizar la shell")
        assertTrue(note.get()!!.startsWith("No se pudo finalizar la shell: "), note.get())
    }

    @Test
    fun shareSetsAndClearsTheSessionsAccess() {
        val id = fx.servers[0].work.start("claude", fx.root, null).id
        fun ses() = state.sessions.firstOrNull { it.id == id }
        waitFor(what = "la sesión") { ses() != null }
        call("session.share", buildJsonObject { put("id", id); put("access", "use") }, "compartir")
        assertNull(note.get())
        assertEquals("use", ses()?.share?.access)
        // Leaving access out clears the share.
        call("session.share", buildJsonObject { put("id", id) }, "compartir")
        assertNull(ses()?.share)
        // An unknown id makes session.share fail.
        call("session.share", buildJsonObject { put("id", "no-existe"); put("access", "view") }, "compartir")
        assertTrue(note.get()!!.startsWith("No se pudo compartir: "), note.get())
    }
}
