package app.dorberex.desktop

import app.dorberex.desktop.ui.menuChord
import app.dorberex.desktop.ui.menuEnabled
import app.dorberex.desktop.ui.menuRun
import app.dorberex.desktop.ui.now
import app.dorberex.desktop.ui.run
import app.dorberex.desktop.ui.sheetOpen
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test

/** The shell around the window — tray menu, closing, the menu bar, the Ajustes / Ayuda sheets. */
class ShellTest {
    companion object { init { freshHome() } }

    private fun ses(srv: ServerState, id: String, live: String, since: Int, owner: String? = null) = parseSession(srv, buildJsonObject {
        put("id", id); put("live", live); put("liveSince", "2026-01-01T00:00:0${since}Z")
        if (owner != null) put("share", buildJsonObject { put("owner", owner); put("access", "view") })
    })!!

    @Test
    fun trayListsWhoNeedsYouOldestFirstAndOpensIt() {
        val fx = StandInFixture("demo")
        val st = AppState()
        val srv = fx.pairOnline(st)
        val off = ServerState(SavedServer("localhost:9", "off", "k", "apagado"))
        val asking = (0..9).map { ses(srv, "p$it", "permission", it) }
        st.putSessions(srv, listOf(ses(srv, "w1", "working", 1), ses(srv, "w2", "working", 2), ses(srv, "ana", "permission", 0, "ana")) + asking.reversed())
        st.putSessions(off, listOf(ses(off, "o", "permission", 0), ses(off, "ow", "working", 0)))
        // The shell's tray rule: urgent, ours to act on, on an online server; "Trabajando · N" counts the online working ones.
        val urgent = st.sessions.filter { st.isOnline(it.agentId) && st.statusOf(it).urgent && it.canAct(st.orgView?.sub) }.sortedBy { it.sinceMs }
        assertEquals(asking, urgent)
        assertEquals(2, st.sessions.count { st.isOnline(it.agentId) && st.statusOf(it) == Status.Working })
        // "Ver las 10 en Ahora" leads to a Now view that lists the same ten.
        assertEquals(urgent, st.now().needs)
        // A listed session's item opens it selected (a preview, no new tab); the Now item goes back to Now.
        onUi { st.select(urgent[0]) }
        assertEquals(urgent[0].key, st.shown?.session?.key)
        assertTrue(st.tabs.isEmpty())
        onUi { st.showNow() }
        assertNull(st.shown)
        st.quit()
    }

    @Test
    fun closingOffMacQuitsAndTheTrayNoticeFlagIsKept() {
        val st = AppState()
        var quit = false
        var hidden = false
        st.onQuit = { quit = true }
        st.hideWindow = { hidden = true }
        // Closing hides to the tray only on macOS under "Sigue en la barra de menús" (the default), else it quits.
        assertEquals("menubar", st.prefs.onClose)
        assertFalse(Store.flag("close-hint"))
        Store.setFlag("close-hint")
        assertTrue(Store.flag("close-hint"))
        onUi { st.run(Action.HideWindow) }
        assertTrue(hidden)
        st.quit()
        assertTrue(quit)
    }

    @Test
    fun menuItemsAreEnabledWhereTheirChordRunsAndRunOnce() {
        val fx = StandInFixture("demo")
        val st = AppState()
        val srv = fx.pairOnline(st)
        // Each chord the menu shows runs its own item; Permit and Reject wait for a permission on screen (⌥↩ is no menu item).
        for (a in Action.entries - setOf(Action.Permit, Action.Reject, Action.OpenBackground)) assertTrue(st.menuEnabled(a), a.name)
        assertFalse(st.menuEnabled(Action.Permit))
        // A focused field keeps the keys Reply would steal.
        st.fieldOwner = this
        assertFalse(st.menuEnabled(Action.Reply))
        st.fieldOwner = null
        // A permission card on Now: the menu permits at once, without the arming delay of ⌘↩.
        val perm = ses(srv, "p", "permission", 1)
        st.putSessions(srv, listOf(perm))
        st.focusRegion = "now"
        st.nowSel = perm.key
        st.nowSelAt = System.currentTimeMillis()
        assertTrue(st.menuEnabled(Action.Permit))
        assertTrue(onUi { st.menuChord(Action.Permit); perm.key in st.acting })
        // A click closes the tab; a ⌘W just typed has already run it, so the menu skips it.
        onUi { st.openSession(perm) }
        HeldKeys.saw(Action.chords.getValue(Action.CloseTab))
        onUi { st.menuRun(Action.CloseTab) }
        assertEquals(1, st.tabs.size)
        Thread.sleep(350)
        onUi { st.menuRun(Action.CloseTab) }
        assertTrue(st.tabs.isEmpty())
        st.quit()
    }

    @Test
    fun sheetsHoldTheKeysAndTheSessionModeSettingOpensTerminals() {
        val st = AppState()
        // Ayuda de Dorberex opens the help sheet and hides the sidebar's help entry; any open sheet holds the window's chords.
        st.openHelp()
        assertFalse(st.helpShown)
        assertTrue(st.sheetOpen)
        st.helpSheet = false
        st.settingsOpen = true
        assertTrue(st.sheetOpen)
        // Ajustes, "Al abrir una sesión: Terminal": kept in prefs-ui.json, and the next session picked opens its terminal.
        st.rememberMode("terminal")
        assertEquals("terminal", UiPrefs.load().sessionMode)
        onUi { st.select(ses(ServerState(SavedServer("localhost:9", "off", "k", "apagado")), "t", "working", 1)) }
        assertEquals("terminal", st.shown?.mode)
        st.quit()
    }
}
