package app.dorberex.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import app.dorberex.desktop.ui.answerKey
import app.dorberex.desktop.ui.spokenRow
import app.dorberex.protocol.permissionHeadline
import java.awt.event.KeyEvent.KEY_PRESSED
import java.awt.event.KeyEvent.VK_1
import java.io.File
import javax.swing.JPanel
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Pin, rename, archive + undo, reply, a refused permit; a session that asks (permission, question) and its answer. */
class SessionActionsTest {
    companion object { init { freshHome() } }

    @Test
    fun actionsOnASessionReachTheServerAndShowInTheList() {
        val hub = StandInFixture("demo")
        val st = AppState()
        st.pair(hub.code())
        val id = hub.servers[0].work.start("claude", hub.root, null).id
        fun ses() = st.sessions.firstOrNull { it.id == id }
        // A session started with no command is quiet, and the list shows it as waiting.
        waitFor(what = "quiet session listed") { ses()?.live == "waiting" }
        val s = ses()!!

        st.togglePin(s)
        // Pins are kept by session key and persisted, so a fresh UiPrefs.load sees the set.
        assertEquals(setOf(s.key), UiPrefs.load().pins)
        st.togglePin(s)
        assertEquals(emptySet(), st.prefs.pins)

        st.askRename(s)
        assertEquals(s, st.renameFor)
        // The name reaches the server trimmed; the wait also needs renameFor cleared and the
        // session out of acting.
        st.rename(s, "  Nombre nuevo ")
        waitFor(what = "renamed") { ses()?.name == "Nombre nuevo" && st.renameFor == null && s.key !in st.acting }
        // The spoken form of the row starts with the new name.
        assertTrue(spokenRow(st, ses()!!, Status.Idle, false, false, 0L).startsWith("Nombre nuevo, "))

        st.openSession(s)
        st.archive(s)
        // Archiving removes the session from the list, closes its open tab and keeps it in
        // archived for undo.
        waitFor(what = "archived") { ses() == null && st.archived == s && st.tabs.isEmpty() && s.key !in st.acting }
        st.undoArchive()
        waitFor(what = "unarchived") { ses() != null && st.archived == null }

        st.reply(s, "echo hola")
        waitFor(what = "reply sent") { s.key in st.lastSent && s.key !in st.acting }
        // Permit fails on this session, and the failure shows in actionNote.
        st.permit(s)
        waitFor(what = "permit refused") { st.actionNote != null }
        assertTrue(st.actionNote!!.startsWith("no se pudo permitir: "), st.actionNote)
        st.quit()
    }

    /** A stand-in session whose agent (sh) runs [script], written in the stand-in's root, and AppState paired to it.
     *  Its sh may print its prompt just before the script's output: the script starts a new line. */
    private fun asking(script: String): Triple<AppState, () -> Session?, () -> String> {
        val hub = StandInFixture("demo")
        File(hub.root, "agente.sh").writeText(script)
        val st = AppState()
        st.pair(hub.code())
        // Running sh agente.sh as the session's command makes the script play the agent.
        val id = hub.servers[0].work.start("claude", hub.root, "sh agente.sh").id
        // Returns the state, a lookup of the session by id, and the text printed by its process.
        return Triple(st, { st.sessions.firstOrNull { it.id == id } }, { hub.servers[0].work.sessions[id]!!.proc.printed() })
    }

    @Test
    fun aPermissionBoxNeedsYouAndPermitOrRejectAnswersIt() {
        // The script asks twice; each pass prints the box, reads one line and echoes it, so
        // respuesta-1 shows that permit sent 1 and respuesta-2 shows that reject sent 2.
        val (st, ses, printed) = asking("""
            for i in 1 2; do
              printf '\n╭──────────────╮\n│ Bash command\n│   rm -rf build\n│ Do you want to proceed?\n│ ❯ 1. Yes\n│   2. No\n╰──────────────╯\n'
              read a; echo "respuesta-${'$'}a"
            done
        """.trimIndent())
        waitFor(what = "pide permiso") { ses()?.let(st::statusOf) == Status.Permission }
        val first = ses()!!
        assertEquals("Quiere correr un comando", permissionHeadline(first.prompt))
        st.permit(first)
        // A new liveSince tells the second ask apart from the first one still showing.
        waitFor(what = "permitido, pide otra vez") {
            "respuesta-1" in printed() && ses()?.let { st.statusOf(it) == Status.Permission && it.liveSince != first.liveSince } == true
        }
        st.reject(ses()!!)
        waitFor(what = "rechazado, ya no pide") { "respuesta-2" in printed() && ses()?.live != "permission" }
        st.quit()
    }

    @Test
    fun aQuestionShowsItsOptionsAndIsAnsweredByNumber() {
        // The script reads one answer and echoes it, so elegida-2 shows the reply was typed into
        // it.
        val (st, ses, printed) = asking("printf '\\n¿Qué base uso?\\n1. Postgres\\n2. SQLite\\n'; read n; echo elegida-${'$'}n\n")
        waitFor(what = "pregunta") { ses()?.let(st::statusOf) == Status.Question }
        val s = ses()!!
        assertEquals("¿Qué base uso?", questionText(s.prompt, null))
        st.openSession(s, "messages")
        // Options come from agentLines under the session's key, as pairs of number and label.
        waitFor(what = "sus opciones") { questionOptions(st.agentLines[s.key]) == listOf("1" to "Postgres", "2" to "SQLite") }
        st.reply(s, "2")
        waitFor(what = "respondida") { "elegida-2" in printed() && ses()?.live != "permission" }
        st.quit()
    }

    /** The Now card's key 1, for a question whose session was never opened. */
    @Test @OptIn(InternalComposeUiApi::class)
    fun aQuestionNeverOpenedIsAnsweredByKey1() {
        val (st, ses, printed) = asking("printf '\\n¿Sigo?\\n1. Sí\\n2. No\\n'; read n; echo sigo-${'$'}n\n")
        waitFor(what = "sus opciones sin abrirla") { ses()?.let { questionOptions(st.agentLines[it.key]) } == listOf("1" to "Sí", "2" to "No") }
        // A key-down for 1 with a native AWT KEY_PRESSED for VK_1 behind it.
        val one = KeyEvent(Key.One, KeyEventType.KeyDown, '1'.code, nativeEvent = java.awt.event.KeyEvent(JPanel(), KEY_PRESSED, 0L, 0, VK_1, '1'))
        // With no tab open, the key is handled from the Now card, and answerKey returns true when
        // it takes the key.
        assertTrue(st.tabs.isEmpty() && onUi { st.answerKey(ses()!!, one, 0L) })
        waitFor(what = "respondida con 1") { "sigo-1" in printed() }
        st.quit()
    }
}
