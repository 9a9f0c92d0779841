package app.dorberex.desktop

import com.jediterm.terminal.TtyConnector
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The terminal's own rules: pending wrap and backspace (TerminalSinSaltoPendiente), emoji width (AjusteEmoji). */
class TerminalRulesTest {
    /** The screen rows of a 10x5 widget, as the app builds it, after the program prints [out]. */
    private fun screen(out: String): List<String> {
        val w = DorberexTermWidget(10, 5, DorberexTermSettings())
        w.ttyConnector = object : TtyConnector {
            var sent = false
            override fun read(buf: CharArray, offset: Int, length: Int): Int {
                if (sent) return -1
                sent = true
                out.toCharArray(buf, offset)
                return out.length
            }
            override fun write(bytes: ByteArray) {}
            override fun isConnected() = !sent
            override fun getName() = "prueba"
            override fun close() {}
        }
        w.start()
        val buf = w.terminalTextBuffer
        fun rows(): List<String> { buf.lock(); try { return (0 until buf.height).map { buf.getLine(it).text.trimEnd() } } finally { buf.unlock() } }
        waitFor(what = "la salida") { rows().any { it.isNotEmpty() } }
        return rows()
    }

    @Test
    fun cursorUpDropsThePendingWrap() {
        // The full row leaves a wrap pending; after ESC[A the X lands on the last column above, not on a new line.
        assertEquals(listOf("a        X", "0123456789", "", "", ""), screen("a\r\n0123456789\u001b[AX"))
    }

    @Test
    fun backspaceLeavesColumnOneOnlyIntoAWrappedLine() {
        // Top row: nothing above. Row 3, after a CR LF: stays. Row 5, a wrapped line's tail: goes back up into it.
        val out = "\bQ\r\nab\r\n\bY\r\n0123456789AB\b\b\bZ"
        assertEquals(listOf("Q", "ab", "Y", "012345678Z", "AB"), screen(out))
    }

    @Test
    fun emojiWidthHeldAcrossChunksAndFixed() {
        val a = AjusteEmoji()
        // A thumb may still get a skin tone: it waits for the next chunk, then the tone goes (2 columns, not 4).
        assertEquals("a", a.pedazo("a\uD83D\uDC4D"))
        assertEquals("\uD83D\uDC4D b", a.pedazo("\uD83C\uDFFD b"))
        // A flag becomes its two letters; a lone regional indicator held at the end comes out with resto().
        assertEquals("ES ", a.pedazo("\uD83C\uDDEA\uD83C\uDDF8 \uD83C\uDDEA"))
        assertEquals(true, a.esperando)
        assertEquals("\uFFFD", a.resto())
    }
}
