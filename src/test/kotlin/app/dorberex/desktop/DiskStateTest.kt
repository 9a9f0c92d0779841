package app.dorberex.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import app.dorberex.desktop.ui.A11y
import app.dorberex.protocol.ReporteDraft
import app.dorberex.protocol.Setup
import app.dorberex.protocol.SetupView
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** What the app keeps on disk is read back by the next start. */
class DiskStateTest {
    companion object { init { freshHome() } }

    @Test
    fun nextAppStateReadsBackServersPrefsFontSetupDraftAndKeys() {
        val hub = StandInFixture("demo")
        val a = AppState()
        assertNull(a.pair(hub.code()))
        waitFor(what = "demo en línea") { a.servers.singleOrNull()?.online == true }
        // The org's key history (this device's key) reaches step 04 once it arrives.
        waitFor(what = "historial de llaves") { a.orgView?.history?.isNotEmpty() == true }
        // Once paired, the card's next step is "Entrar"; entering a terminal marks it done.
        val (view, marks) = a.setupView(busy = false)
        a.setup = marks
        assertEquals(Setup.STEP_IN, (view as SetupView.Open).result.next?.id)
        a.updateSetup { it.terminal() }
        a.updatePrefs { it.copy(view = "pinned", groupBy = "server", reduceMotion = true) }
        a.fontStep(+1f)
        a.saveReporteDraft(ReporteDraft("la lista se traba"))
        val device = a.deviceId

        val b = AppState()
        assertEquals(listOf("demo"), b.servers.map { it.saved.name })
        assertEquals(Triple("pinned", "server", true), Triple(b.prefs.view, b.prefs.groupBy, b.prefs.reduceMotion))
        assertEquals(setOf(Setup.CONNECT, Setup.STEP_IN, Setup.KEYS), b.setup.done)
        assertEquals("la lista se traba", b.reporteDraft?.texto)
        assertEquals("${TermFont.DEFAULT + 1}", File(Store.dir, "prefs-term-font.txt").readText())
        // Off macOS the device keys live in the file secret store.
        assertEquals("archivo", Secrets.store.kind)
        assertEquals(device, b.deviceId)
        // The shell seeds reduce motion from the prefs; off macOS A11y.load keeps it.
        A11y.reduceMotion = b.prefs.reduceMotion
        A11y.load()
        assertTrue(A11y.reduceMotion)
        // A sent report clears the draft.
        b.saveReporteDraft(null)
        assertNull(Store.reporteDraft())
        a.quit(); b.quit()
    }

    @Test
    fun windowComesBackWhereItWasButNeverBelowTheMinimumSize() {
        WindowPrefs.save(WindowPosition(40.dp, 30.dp), DpSize(500.dp, 300.dp), WindowPlacement.Floating)
        val w = WindowPrefs.load()
        assertEquals(DpSize(640.dp, 480.dp), w.size)
        assertEquals(WindowPosition(40.dp, 30.dp), w.position)
        assertEquals(WindowPlacement.Floating, w.placement)
    }
}
