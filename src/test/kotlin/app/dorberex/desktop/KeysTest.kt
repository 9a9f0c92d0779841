package app.dorberex.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.dorberex.desktop.ui.RootKeyHandler
import app.dorberex.desktop.ui.awtKeyName
import app.dorberex.desktop.ui.cardArmed
import app.dorberex.desktop.ui.handleChord
import app.dorberex.desktop.ui.handleChordFromTerminal
import app.dorberex.desktop.ui.inTerminal
import app.dorberex.desktop.ui.keyRegion
import app.dorberex.desktop.ui.now
import java.awt.KeyboardFocusManager
import java.awt.Robot
import java.awt.event.InputEvent.BUTTON1_DOWN_MASK
import java.awt.event.InputEvent.CTRL_DOWN_MASK
import java.awt.event.InputEvent.META_DOWN_MASK
import java.awt.event.KeyEvent
import java.awt.event.KeyEvent.VK_1
import java.awt.event.KeyEvent.VK_2
import java.awt.event.KeyEvent.VK_A
import java.awt.event.KeyEvent.VK_ENTER
import java.awt.event.KeyEvent.VK_EQUALS
import java.awt.event.KeyEvent.VK_J
import java.awt.event.KeyEvent.VK_K
import java.awt.event.KeyEvent.VK_L
import java.awt.event.KeyEvent.VK_MINUS
import java.awt.event.KeyEvent.VK_UNDEFINED
import javax.swing.JPanel
import javax.swing.JWindow
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test

/** ⌘ chords as the window names them, run by AppState; the Now cards and ⌘J / ⇧⌘J / ⌘↩ on them; pop-ups at another interface size. */
class KeysTest {
    // Pop-ups open in windows of their own, as App.kt sets it before the first window.
    companion object { init { freshHome(); System.setProperty("compose.layers.type", "WINDOW") } }

    private val st = AppState()

    /** A ⌘ chord from the window, in the region that has the keys now. */
    private fun press(code: Int, alt: Boolean = false, shift: Boolean = false, ctrl: Boolean = false) =
        st.handleChord(Chord(awtKeyName(code)!!, true, ctrl, alt, shift), st.keyRegion())

    @Test
    fun chordsRunTheirActions() {
        assertTrue(press(VK_K))
        assertTrue(st.paletteOpen)
        st.paletteOpen = false
        assertTrue(press(VK_2, alt = true))
        assertEquals("working", UiPrefs.load().view)
        press(VK_EQUALS)
        assertEquals(TermFont.DEFAULT + 1, TermFont.size)
        press(VK_MINUS)
        assertEquals(TermFont.DEFAULT, TermFont.size)
        press(VK_EQUALS, alt = true)
        assertEquals(1.15f, UiPrefs.load().uiScale)
        assertTrue(press(VK_1))
        assertEquals(Region.Now, st.keyRegion())
        // From inside a terminal only the safe chords are taken; ⌃⌘A (archive) stays with the terminal.
        assertFalse(handleChordFromTerminal(st, Chord("A", meta = true, ctrl = true)))
        assertTrue(handleChordFromTerminal(st, Chord(awtKeyName(VK_K)!!, meta = true)))
        st.quit()
    }

    /** A ⌘ key as Compose hands it to the window's root handler: its own event around the AWT one. */
    @OptIn(InternalComposeUiApi::class)
    private fun root(key: Key, code: Int, ch: Char, typed: Boolean = false) = RootKeyHandler(st)(ComposeKeyEvent(
        key, if (typed) KeyEventType.Unknown else KeyEventType.KeyDown, ch.code, isMetaPressed = true,
        nativeEvent = KeyEvent(JPanel(), if (typed) KeyEvent.KEY_TYPED else KeyEvent.KEY_PRESSED, 0L, META_DOWN_MASK,
            if (typed) VK_UNDEFINED else code, ch)))

    @Test
    fun rootTakesChordsAsComposeHandsThemOver() {
        Thread.sleep(100) // the palette opened by another test within 80 ms would drop this one
        assertTrue(root(Key.K, VK_K, 'k'))
        assertTrue(st.paletteOpen)
        // The k typed with ⌘K is kept from the focused field.
        assertTrue(root(Key.K, VK_K, 'k', typed = true))
        st.quit()
    }

    /** ⌃⌘L typed in the search field hides the list with the field: the keys go to Ahora (↓ picks the next
     *  card) and the next ⌃⌘L still reaches the window. */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun chordsRunAfterTheFocusedFieldGoesAway() {
        val srv = StandInFixture("demo").pairOnline(st)
        val asks = listOf("p", "q").map { id ->
            parseSession(srv, buildJsonObject { put("id", id); put("live", "permission"); put("liveSince", "2026-01-01T00:00:01Z") })!!
        }
        onUi { st.putSessions(srv, asks) }
        val scene = onUi { ImageComposeScene(1440, 900) { MainScreen(st) } }
        onUi { scene.render(); st.searchFocus += 1; scene.render(1) } // as a click in the search field
        assertTrue(st.fieldFocused)
        fun ctrlMetaL(at: Long) = onUi {
            scene.sendKeyEvent(ComposeKeyEvent(Key.L, KeyEventType.KeyDown, 'l'.code, isCtrlPressed = true, isMetaPressed = true,
                nativeEvent = KeyEvent(JPanel(), KeyEvent.KEY_PRESSED, 0L, META_DOWN_MASK or CTRL_DOWN_MASK, VK_L, 'l')))
            scene.render(at); scene.render(at + 1)
        }
        ctrlMetaL(2)
        assertTrue(st.prefs.listHidden)
        val first = st.nowSel
        onUi { scene.render(4) }
        onUi { scene.sendKeyEvent(ComposeKeyEvent(Key.DirectionDown, KeyEventType.KeyDown)); scene.render(5) }
        assertEquals(asks.map { it.key }.single { it != first }, st.nowSel)
        Thread.sleep(100) // past the 80 ms in which the same action is dropped
        ctrlMetaL(6)
        assertFalse(st.prefs.listHidden)
        onUi { scene.close() }
        st.quit()
    }

    /** ↓ past the last card on screen scrolls Ahora so that the chosen card is in view. */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun theChosenCardScrollsIntoView() {
        val srv = StandInFixture("demo").pairOnline(st)
        val asks = (1..9).map { i ->
            parseSession(srv, buildJsonObject { put("id", "p$i"); put("title", "pide $i"); put("live", "permission"); put("liveSince", "2026-01-01T00:00:0${i}Z") })!!
        }
        onUi { st.putSessions(srv, asks) }
        val scene = onUi { ImageComposeScene(1440, 900) { MainScreen(st) } }
        var t = 0L
        fun frames() = repeat(60) { t += 16_000_000; scene.render(t) }
        onUi { frames(); press(VK_1); frames() }
        repeat(8) { onUi { scene.sendKeyEvent(ComposeKeyEvent(Key.DirectionDown, KeyEventType.KeyDown)); frames() } }
        val chosen = st.now().needs.last()
        assertEquals(chosen.key, st.nowSel)
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val card = onUi { scene.semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() } }
            .filter { chosen.title in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .maxBy { it.size.height }
        assertTrue(card.positionInRoot.y >= 0 && card.positionInRoot.y + card.size.height <= 900, "${card.positionInRoot} ${card.size}")
        onUi { scene.close() }
        st.quit()
    }

    @Test
    fun chordsRunAfterAClickOnABlankPartTakesTheKeysFromATerminal() {
        System.setProperty("skiko.renderApi", "SOFTWARE")
        val demo = StandInFixture("demo").pairOnline(st)
        val window = onUi { ComposeWindow().apply { setContent { MainScreen(st) }; setBounds(0, 0, 1440, 900); isVisible = true } }
        onUi { st.newShell(demo) }
        val tab = st.shown!!
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        waitFor(what = "la terminal") { tab.term != null }
        onUi { tab.term!!.widget.requestFocusInWindow() }
        waitFor(what = "las teclas en la terminal") { inTerminal(kfm.focusOwner) }
        Robot().apply { mouseMove(window.x + 400, window.y + 700); mousePress(BUTTON1_DOWN_MASK); mouseRelease(BUTTON1_DOWN_MASK) }
        waitFor(what = "las teclas fuera de la terminal") { kfm.focusOwner != null && !inTerminal(kfm.focusOwner) }
        onUi { }; onUi { }
        onUi { kfm.focusOwner.dispatchEvent(KeyEvent(kfm.focusOwner, KeyEvent.KEY_PRESSED, 0L, META_DOWN_MASK, VK_K, 'k')) }
        waitFor(what = "la paleta") { st.paletteOpen }
        onUi { window.dispose() }
        st.quit()
    }

    /** A pop-up opens in a window of its own; at 115 % that window is no smaller than at 100 %, so the pop-up shows whole. */
    @Test
    fun aPopupsWindowHoldsItAtAnotherInterfaceSize() {
        System.setProperty("skiko.renderApi", "SOFTWARE")
        val window = onUi { ComposeWindow().apply { setContent { MainScreen(st) }; setBounds(0, 0, 1440, 900); isVisible = true } }
        fun toast() = JWindow.getWindows().singleOrNull { it is JWindow && it.owner === window && it.isShowing }
        fun toastWidth(scale: Float): Int {
            onUi { st.updatePrefs { it.copy(uiScale = scale) }; st.okNote = "Copiado" }
            waitFor(what = "el aviso") { (toast()?.width ?: 1000) < 700 }
            Thread.sleep(500) // past its 220 ms entrance, in which it grows
            return toast()!!.width.also { onUi { st.okNote = null }; waitFor(what = "sin aviso") { toast() == null } }
        }
        val normal = toastWidth(1f)
        val big = toastWidth(1.15f)
        assertTrue(big >= normal - 1, "$big < $normal") // a pixel of rounding where it lands
        onUi { window.dispose() }
        st.quit()
    }

    @Test
    fun nowShowsUrgentCardsAndJumpsBetweenThem() {
        val hub = StandInFixture("demo")
        st.pair(hub.code())
        val srv = st.servers.single()
        waitFor(what = "first listing") { srv.loadedOnce }
        fun ses(id: String, live: String, since: Int, reason: String? = null) = parseSession(srv, buildJsonObject {
            put("id", id); put("live", live); put("liveReason", reason); put("liveSince", "2026-01-01T00:00:0${since}Z")
        })!!
        val (perm, ask, done, busy) = listOf(ses("p", "permission", 1), ses("q", "permission", 2, "elicitation_dialog"),
            ses("d", "waiting", 3, "done"), ses("w", "working", 4))
        st.putSessions(srv, listOf(busy, done, ask, perm))
        val now = st.now()
        assertEquals(listOf(perm, ask, done, busy), now.needs + now.done + now.working)
        press(VK_1)
        press(VK_J)
        assertEquals(perm.key, st.nowSel)
        Thread.sleep(100) // the same action again within 80 ms is dropped
        press(VK_J)
        assertEquals(ask.key, st.nowSel)
        press(VK_J, shift = true)
        assertEquals(perm.key, st.nowSel)
        // ⌘↩ permits the armed card only after it has been on screen ARM_MS.
        assertTrue(st.cardArmed(perm.key))
        assertFalse(press(VK_ENTER))
        Thread.sleep(ARM_MS + 50)
        // A held ⌘↩ (its key already down) never permits.
        repeat(2) { HeldKeys.down(VK_ENTER) }
        assertFalse(root(Key.Enter, VK_ENTER, '\n'))
        HeldKeys.clear()
        assertTrue(press(VK_ENTER))
        st.quit()
    }
}
