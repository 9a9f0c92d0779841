package app.dorberex.desktop

import java.io.File
import java.net.ServerSocket
import java.net.URI
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A port a session listens on opens through the local tunnel (preview.tcp.*) and serves its files through it. */
class PreviewTest {
    companion object { init { freshHome() } }

    private fun get(url: String) = URI(url).toURL().openConnection().run { connectTimeout = 5_000; readTimeout = 10_000; getInputStream().use { it.readBytes() } }

    @Test
    fun aSessionPortAnswersThroughTheTunnel() {
        val hub = StandInFixture("demo")
        val data = Random.nextBytes(700_000).also { File(hub.root, "datos.bin").writeBytes(it) }
        val st = AppState()
        hub.pairOnline(st)
        // Binding port 0 and closing the socket right away yields a port that was free a moment
        // ago.
        val port = ServerSocket(0).use { it.localPort }
        // The stand-in's agent is a shell: its prompt starts a web server on the session's folder.
        val work = hub.servers[0].work
        val id = work.start("claude", hub.root, "exec python3 -m http.server $port --bind 127.0.0.1").id
        try {
            fun ses() = st.sessions.firstOrNull { it.id == id && it.ports?.any { p -> p.port == port } == true }
            // The session lists its ports only after the server starts listening, hence the longer
            // wait.
            waitFor(30_000, "puerto anunciado") { ses() != null }
            val s = ses()!!
            onUi { st.openPreview(s, port) }
            waitFor(what = "túnel") { st.previewOf(s, port)?.state != "opening" }
            val op = st.previewOf(s, port)!!
            // The tunnel listens on a port of its own, so the bytes fetched there cannot come
            // straight from the server.
            assertTrue(op.state == "open" && op.localPort != port, "${op.state} ${op.note}")
            assertContentEquals(data, get("http://localhost:${op.localPort}/datos.bin"))
            onUi { st.closePreview(op) }
            assertNull(st.previewOf(s, port))
            // Once the preview is closed, its URL must no longer answer.
            assertTrue(runCatching { get(op.url) }.isFailure)
        } finally {
            work.sessions[id]?.proc?.pty?.destroyForcibly()
            st.quit()
        }
    }
}
