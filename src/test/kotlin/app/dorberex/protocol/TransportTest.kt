package app.dorberex.protocol

import app.dorberex.desktop.StandInFixture
import app.dorberex.desktop.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test

/** The transport: a device's encrypted channel to a stand-in server through its hub. */
class TransportTest {
    private val fx = StandInFixture("demo")
    private val srv = fx.servers[0]
    private val client = DeviceClient("localhost:${fx.hub.port}", DeviceKeys.generate())

    @Test
    fun roundTripEventErrorAndTimeout() = runBlocking {
        client.connect()
        // The server's public key is passed b64u-encoded, and open refuses it if it does not match
        // (see wrongServerKeyIsRefused).
        val ch = client.open(srv.id, b64u(srv.key.publicKey))
        // Events arrive through a callback while the test thread reads the list, so a thread-safe
        // list holds the names.
        val events = CopyOnWriteArrayList<String>()
        ch.onEvent = { ev, _ -> events += ev }
        assertEquals("demo", ch.call("info").jsonObject["name"]!!.jsonPrimitive.content)
        val agents = ch.call("agents.status").jsonObject["agents"]!!.jsonArray
        assertTrue(agents.any { it.jsonObject["id"]!!.jsonPrimitive.content == "claude" })

        ch.call("agent.start", buildJsonObject { put("agent", "claude"); put("cwd", fx.root.path) })
        // The "changed" event may come after agent.start returns, so the test polls with waitFor
        // instead of checking at once.
        waitFor(what = "changed") { "changed" in events }

        assertEquals("unknown_method", assertFailsWith<RpcException> { ch.call("nada.de.esto") }.code)
        // The handler sleeps 1 s, so a 200 ms call fails with code "timeout" before the reply
        // exists.
        srv.on("lento") { Thread.sleep(1_000); JsonObject(emptyMap()) }
        assertEquals("timeout", assertFailsWith<RpcException> { ch.call("lento", timeoutMs = 200) }.code)
        // The late reply is dropped; the channel goes on answering.
        assertEquals(srv.id, ch.call("info").jsonObject["id"]!!.jsonPrimitive.content)
    }

    @Test
    fun dropClosesChannelsAndClient() = runBlocking {
        val why = CopyOnWriteArrayList<String>()
        client.onClose = { why += "hub: $it" }
        client.connect()
        val ch = client.open(srv.id, b64u(srv.key.publicKey))
        ch.onClose = { why += "canal: $it" }
        ch.call("info")
        client.drop()
        // drop fires the channel's onClose before the client's, both with "sin respuesta", and the
        // list order checks this.
        assertEquals(listOf("canal: sin respuesta", "hub: sin respuesta"), why)
        assertEquals("closed", assertFailsWith<RpcException> { ch.call("info") }.code)
        // A new client on the same hub works again (AppState reconnects this way: ServersTest).
        val again = DeviceClient(client.hub, DeviceKeys.generate()).apply { connect() }
        assertEquals("demo", again.open(srv.id, b64u(srv.key.publicKey)).call("info").jsonObject["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun wrongServerKeyIsRefused() = runBlocking {
        client.connect()
        // A freshly generated key pair's public key cannot match the server's, so open fails with
        // code "key".
        val e = assertFailsWith<RpcException> { client.open(srv.id, b64u(KeyPair.generate().publicKey)) }
        assertEquals("key", e.code)
        // The link to the hub stays up for the right key.
        assertEquals("demo", client.open(srv.id, b64u(srv.key.publicKey)).call("info").jsonObject["name"]!!.jsonPrimitive.content)
    }
}
