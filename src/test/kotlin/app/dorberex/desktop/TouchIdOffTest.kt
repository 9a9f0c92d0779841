package app.dorberex.desktop

import app.dorberex.protocol.SeOutcome
import app.dorberex.protocol.SeSupport
import app.dorberex.protocol.SeTarget
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Touch ID off macOS (no -Ddorberex.se): it reports unsupported, and unlocking asks the phone. */
class TouchIdOffTest {
    /**
     * freshHome runs once, in the companion's init, so the home folder is redirected before any
     * AppState in this class reads it.
     */
    companion object { init { freshHome() } }

    @Test
    fun touchIdUnavailableUnlockGoesToThePhone() {
        val fx = StandInFixture("demo")
        val state = AppState()
        val demo = fx.pairOnline(state)
        val support = state.touchSupport()
        assertNotEquals(SeSupport.Ready, support)
        val t = SeTarget(demo.saved.agentId, demo.saved.name, state.rpcFor(demo)!!)
        // touchIdUnlock runs on the Main dispatcher, like AppState's own coroutines, and its
        // result map is keyed by agent id.
        val r = runBlocking(Dispatchers.Main) { touchIdUnlock(state, demo, listOf(t)) }
        assertEquals(SeOutcome.Unavailable(support), r[demo.saved.agentId])
        assertEquals(TouchKind.Unknown, demo.touch.kind)
        onUi { state.requestAccess(demo) }
        waitFor(what = "el código del teléfono") { demo.approval != null }
        assertEquals(0L, demo.elevatedUntil)
    }
}
