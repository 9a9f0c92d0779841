/*
 * Builds an EncargoBook from a literal encargos.list reply with three items, one grant and a
 * config. It then applies events and a per-session list to check what each of them replaces. The
 * second test feeds EncargoQuick.follow one QuickFollow and the parsed grant at chosen moments,
 * checking each step's mark and action and the view's title and footer.
 */
package app.dorberex.protocol

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test

/** What a server says of its encargos (encargos.list and events) and the quick encargo's follow-up steps. */
class EncargoBookTest {
    private fun j(s: String) = Json.parseToJsonElement(s)
    private val t0 = 1_773_309_600_000L  // 2026-03-12 10:00 UTC

    /**
     * at is t0 plus the code of the ref's last character, so e1, e2 and e3 fall one millisecond
     * apart, in that order.
     */
    private fun item(ref: String, state: String, from: String, to: String, lote: String? = null, grant: String = "h1") =
        """{"ref":"$ref","state":"$state","from":{"agentId":"a","sessionId":"$from"},"to":{"agentId":"a","sessionId":"$to"},
        "grant":"$grant","at":${t0 + ref.last().code},"answer":null,"error":null${lote?.let { ""","lote":{"id":"$it","titulo":"Revisar"}""" } ?: ""}}"""

    /**
     * The grant lets s1 send to s2 and s3 until one hour after t0, with 1 of its 3 uses spent.
     */
    private val grant = """{"hash":"h1","targets":["s2","s3"],"exp":${t0 + 3_600_000},"max":3,"used":1,"prefs":"",
        "form":{"max":3,"minPorEncargo":10},"from":{"agentId":"a","sessionId":"s1"},"revoked":false}"""

    /**
     * e1 and e2 share lote L from s1; e3 comes from s4 under grant hash h9, which has no entry in
     * grants.
     */
    private val list = j("""{"items":[${item("e1", "working", "s1", "s2", "L")},${item("e2", "answered", "s1", "s3", "L")},
        ${item("e3", "sent", "s4", "s2", grant = "h9")}],"grants":[$grant],"config":{"receive":true,"inicio":true,"nota":true,"until":null}}""")

    @Test
    fun listAndEvents() {
        val b = EncargoBook().withList(list)
        assertEquals(setOf("e1", "e2", "e3"), b.items.keys)
        assertEquals(EncargoRef("a", "s2"), b.items["e1"]!!.to)
        assertEquals(setOf("s2", "s3"), b.grants["h1"]!!.targets)
        assertTrue(b.receive && b.inicio && b.notaReady)
        assertNull(b.receiveUntil)
        assertEquals(listOf("L" to 2), b.lotes.map { it.id to it.destinos.size })
        // aviso is null while one of the lote's two destinations is still working.
        assertNull(b.lotes[0].aviso())
        // A list for one origin session replaces only its own.
        val s1 = b.withList(j("""{"items":[${item("e1", "answered", "s1", "s2", "L")}],"grants":[]}"""), "s1")
        assertEquals(setOf("e1", "e3"), s1.items.keys)
        assertTrue(s1.grants.isEmpty())
        // The events update one item, one grant and the config in turn. The revoked grant is no
        // longer vigente even at t0, well before its expiry.
        val ev = b.withEvent("encargo", j(item("e1", "answered", "s1", "s2", "L")))
            .withEvent("encargo.grant", j(grant.replace("\"revoked\":false", "\"revoked\":true")))
            .withEvent("encargo.config", j("""{"receive":false,"inicio":true,"nota":true,"until":null}"""))
        assertEquals("answered", ev.items["e1"]!!.state)
        assertFalse(ev.grants["h1"]!!.vigente(t0))
        assertFalse(ev.receive)
        // Both destinations have now answered, so the lote's notice counts 2 of 2.
        assertEquals("«Revisar»: respondieron 2 de 2", ev.lotes[0].aviso()?.first)
    }

    private val f = QuickFollow("h1", "a", "s2", "codex")
    private val reg = EncargoGrant.of(j(grant).jsonObject)!!

    /**
     * seg calls follow with a fixed origin agent, a chosen item state, the session's vida and a
     * clock one minute after t0 by default. A null state means no item exists yet.
     */
    private fun seg(state: String?, vida: String?, comando: List<String>? = null, now: Long = t0 + 60_000) =
        EncargoQuick.follow(f, "claude", vida, 0L, state?.let { EncargoItem.of(j(item("e1", it, "s1", "s2")).jsonObject) },
            reg, now, 0, null, comando)

    @Test
    fun quickFollowSteps() {
        val b = EncargoBook().withList(list)
        assertEquals("e1", EncargoQuick.itemOf(f, b)!!.ref)
        // While the session asks permission for the encargo command, the second step offers
        // Accept. The footer shows the grant's expiry hour and the 2 remaining uses (max 3 minus
        // used 1).
        val asking = seg(null, "permission", listOf("dorberex encargo s2 <<'PEDIDO_1'"))
        assertEquals(StepAction.Accept, asking.steps[1].action)
        assertEquals("Permiso hasta las 11:00 · 2 pedidos más", asking.footer)
        val working = seg("working", "waiting")
        // A working item marks the first two steps done, the third current and the last waiting.
        assertEquals(listOf(StepMark.Done, StepMark.Done, StepMark.Now, StepMark.Wait), working.steps.map { it.mark })
        assertEquals("Encargo a Codex", working.title)
        val read = seg("answered", "waiting")
        // An answered item with the origin waiting ends the follow and folds it; if the origin is
        // still working, it is not over.
        assertTrue(read.over && read.folded)
        assertEquals("Claude leyó la respuesta", read.steps.last().text)
        assertFalse(seg("answered", "working").over)
        // Two hours after t0 the grant has expired and no item was sent, so the second step ends
        // and the follow is over.
        val late = seg(null, "waiting", now = t0 + 2 * 3_600_000)
        assertEquals(StepMark.End, late.steps[1].mark)
        assertTrue(late.over)
    }
}
