/*
 * Serves a manifest from an in-process HTTP server on a free loopback port and points the updater
 * at it through system properties, with the running version fixed. The handler returns whatever
 * string was set last, so each test rewrites it before calling Updater.check. The cases are a
 * newer build, an equal version, a malformed body shown through AppState's status line, and a
 * download outside the manifest's folder.
 */
package app.dorberex.desktop

import androidx.compose.ui.ImageComposeScene
import app.dorberex.desktop.ui.KeyText
import app.dorberex.desktop.ui.T
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The Linux check reads the manifest (-Ddorberex.manifest) and only announces a newer version beside it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UpdaterTest {
    /**
     * The handler reads this on every request, so a new value takes effect on the next check
     * without restarting the server.
     */
    private var manifest = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/desktop/latest.json") { ex ->
            val body = manifest.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * base is the manifest's folder, and the newer-build test expects a download URL under it to
     * be announced.
     */
    private val base = "http://127.0.0.1:${server.address.port}/desktop"

    /**
     * These properties are set at construction, before any test reaches Updater.
     */
    init {
        System.setProperty("dorberex.manifest", "$base/latest.json")
        System.setProperty("dorberex.version", "1.2.0")
        System.setProperty("jpackage.app-path", "/opt/dorberex/bin/Dorberex")
    }

    @AfterAll
    fun stop() = server.stop(0)

    private fun publish(version: String, url: String) {
        manifest = """{"linux":{"version":"$version","x64":{"url":"$url"},"arm64":{"url":"$url"}}}"""
    }

    @Test
    fun announcesNewerLinuxBuildOnly() {
        // The test expects 1.10.0 to beat the running 1.2.0, which holds only if version parts
        // compare as numbers (10 > 2) and not as text.
        publish("1.10.0", "$base/dorberex_1.10.0.deb")
        assertNull(Updater.check())
        assertEquals(Updater.Available("1.10.0", "$base/dorberex_1.10.0.deb"), Updater.available)
        assertEquals("hay una versión nueva: 1.10.0", Updater.blocked())

        // 1.2 matches the running 1.2.0, so nothing is newer and the earlier announcement is
        // cleared.
        publish("1.2", "$base/dorberex_1.2.deb")
        Updater.check()
        assertNull(Updater.available)
    }

    @Test
    fun aMalformedManifestGivesANoteThatTheStatusLineShows() {
        freshHome()
        manifest = """{"linux": {"version"""
        val st = AppState()
        onUi { st.checkUpdatesNow() }
        waitFor(what = "the check's note") { st.log?.startsWith("no se pudo actualizar") == true }
        // The note quotes the manifest, "{" without its "}": the status line draws it as plain text.
        assertTrue('{' in st.log!!)
        // The note is drawn in an off-screen scene, so the test fails if KeyText throws on the
        // unmatched brace.
        ImageComposeScene(800, 40) { KeyText(st.log!!, T.meta) }.apply { render(); close() }
        st.quit()
    }

    @Test
    fun ignoresDownloadsOutsideTheManifestFolder() {
        publish("9.0.0", "http://elsewhere.invalid/dorberex.deb")
        // available is cleared first, so a null afterwards shows that this check announced
        // nothing, rather than an old result being kept.
        Updater.available = null
        Updater.check()
        assertNull(Updater.available)
    }
}
