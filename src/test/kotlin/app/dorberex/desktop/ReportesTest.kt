package app.dorberex.desktop

import app.dorberex.protocol.ReporteDraft
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** A report sent from the sheet's draft through AppState, then commented on. */
class ReportesTest {
    companion object { init { freshHome() } }

    @Test
    fun sendClearsTheDraftAndTakesComments() {
        val fx = StandInFixture("demo")
        val st = AppState()
        fx.pairOnline(st)
        // Sending is only tried once the paired server has turned reports on.
        waitFor(what = "reportes habilitados") { st.reportesShown }
        onUi { st.saveReporteDraft(ReporteDraft("la lista no se ordena")) }

        val id = runBlocking(Dispatchers.Main) { st.enviarReporte(st.reporteDraft!!.texto) }
        assertNull(st.reporteDraft)
        assertNull(Store.reporteDraft())
        assertTrue(runBlocking(Dispatchers.Main) { st.comentarReporte(id, "también al reconectar") })
        // An unknown report id yields false rather than an exception.
        assertFalse(runBlocking(Dispatchers.Main) { st.comentarReporte("no-existe", "nada") })
        st.quit()
    }
}
