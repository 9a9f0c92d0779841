package app.dorberex.desktop

import app.dorberex.desktop.ui.run
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** ⌘K and ⌘/ toggle the palette and the shortcuts sheet; the palette finds a session by its words and opens it. */
class PaletteTest {
    companion object { init { freshHome() } }

    @Test
    fun paletteFindsAndOpensASession() {
        val fx = StandInFixture("demo")
        val st = AppState()
        fx.pairOnline(st)
        val ses = fx.servers[0].work.start("claude", fx.root, "echo revisar el analizador")
        try {
            onUi { st.run(Action.Palette) }
            assertTrue(st.paletteOpen)
            waitFor(what = "la sesión") { st.sessions.any { it.id == ses.id } }
            val s = st.orgSessions().first { it.id == ses.id }
            // Both words are found despite the order and case; "zzz" appears nowhere, so that
            // match returns null.
            assertNotNull(matches(s, "ANALIZADOR revisar"))
            assertNull(matches(s, "analizador zzz"))
            onUi { st.run(Action.Palette); st.openSession(s) }
            assertFalse(st.paletteOpen)
            assertEquals(ses.id, st.shown?.session?.id)
            onUi { st.run(Action.Shortcuts) }
            assertTrue(st.shortcutsOpen)
        } finally {
            ses.proc.pty.destroyForcibly()
            st.quit()
        }
    }
}
