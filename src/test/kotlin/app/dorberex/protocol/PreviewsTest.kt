/*
 * Parses a preview.changed payload with four entries and checks the port helpers built on the
 * result. Port 5173 appears on two addresses, only one of them web, and one entry has no port;
 * three ports come out of parsing. The helpers pick the visible ports, the main web one, the
 * summary line and a local tunnel URL.
 */
package app.dorberex.protocol

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/** The ports a `preview.changed` event brings, one per port, and the main preview the bar opens. */
class PreviewsTest {
    @Test
    fun changedPortsAndVisible() {
        val c = Previews.parseChanged(Json.parseToJsonElement("""{"sessionId":"s1","ports":[
            {"port":9229,"addr":"127.0.0.1","since":"2026-03-12T10:00:00Z","web":false,"name":"node","pids":[41]},
            {"port":5173,"addr":"::1","since":"2026-03-12T10:00:00Z","web":false,"name":null,"pids":[40]},
            {"port":5173,"addr":"127.0.0.1","since":"2026-03-12T10:00:01Z","web":true,"name":"node","pids":[40]},
            {"addr":"127.0.0.1","web":true}]}"""))!!
        assertEquals("s1", c.sessionId)
        assertEquals(3, c.ports.size)
        // visible returns one entry per port, the web one for 5173, and orders 5173 before 9229.
        assertEquals(listOf(5173 to true, 9229 to false), Previews.visible(c.ports).map { it.port to it.web })
        assertEquals(5173, Previews.main(c.ports)?.port)
        assertEquals("node :5173 · node :9229", Previews.line(c.ports))
        assertEquals("http://localhost:40001/docs", PreviewTunnel.localUrl(40001, "docs"))
        // A payload with no sessionId and no ports parses to null.
        assertNull(Previews.parseChanged(Json.parseToJsonElement("""{"ports":[]}""")))
        // With no web port left, there is no main preview.
        assertNull(Previews.main(c.ports.filter { !it.web }))
    }
}
