package app.dorberex.desktop

import app.dorberex.desktop.ui.spokenRow
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** J21: pin, rename, archive + undo, reply and a refused permit on a stand-in session, through AppState. */
class SessionActionsTest {
    companion object { init { freshHome() } }

    @Test
    fun actionsOnASessionReachTheServerAndShowInTheList() {
        val hub = StandInFixture("demo")
        val st = AppState()
        st.pair(hub.code())
        val id = hub.servers[0].work.start("claude", hub.root, null).id
        fun ses() = st.sessions.firstOrNull { it.id == id }
        waitFor(what = "quiet session listed") { ses()?.live == "waiting" }
        val s = ses()!!

        st.togglePin(s)
        assertEquals(setOf(s.key), UiPrefs.load().pins)
        st.togglePin(s)
        assertEquals(emptySet(), st.prefs.pins)

        st.askRename(s)
        assertEquals(s, st.renameFor)
        st.rename(s, "  Nombre nuevo ")
        waitFor(what = "renamed") { ses()?.name == "Nombre nuevo" && st.renameFor == null && s.key !in st.acting }
        assertTrue(spokenRow(st, ses()!!, Status.Idle, false, false, 0L).startsWith("Nombre nuevo, "))

        st.openSession(s)
        st.archive(s)
        waitFor(what = "archived") { ses() == null && st.archived == s && st.tabs.isEmpty() && s.key !in st.acting }
        st.undoArchive()
        waitFor(what = "unarchived") { ses() != null && st.archived == null }

        st.reply(s, "echo hola")
        waitFor(what = "reply sent") { s.key in st.lastSent && s.key !in st.acting }
        st.permit(s)
        waitFor(what = "permit refused") { st.actionNote != null }
        assertTrue(st.actionNote!!.startsWith("no se pudo permitir: "), st.actionNote)
        st.quit()
    }
}
