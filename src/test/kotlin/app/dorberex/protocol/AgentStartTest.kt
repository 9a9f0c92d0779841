/*
 * Checks AgentStart's parsing and request-building helpers against literal JSON replies, then its
 * follow loop for one agent.started reference. The follow helper records every params object it
 * passes to the call. A session lookup succeeds only after the reload hook has run with listed
 * true, so a Found outcome shows that the reload came before the match. Time is injected as a
 * lambda, so expiry can be reached without waiting.
 */
package app.dorberex.protocol

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Test

/** The start sheet's replies (agents.status, fs.list, agent.start) and following agent.started to its outcome. */
class AgentStartTest {
    private fun j(s: String) = Json.parseToJsonElement(s)

    @Test
    fun repliesAndParams() {
        val agents = AgentStart.parseStatus(j("""{"agents":[{"id":"claude","name":"Claude Code","ready":true,"prompt":true,"version":null},
            {"id":"codex","name":"Codex","ready":false,"prompt":false,"version":"0.5"}]}"""))
        assertEquals(listOf("claude", "codex"), agents.map { it.id })
        assertNull(agents[0].version)
        assertFalse(agents[1].ready)
        // The folder and prompt are trimmed. The second call shows that an empty folder is left
        // out, and that the prompt is dropped for an agent whose prompt flag is false.
        assertEquals(j("""{"agent":"claude","cwd":"~/app","prompt":"hola"}"""), AgentStart.params(agents[0], " ~/app ", "hola "))
        assertEquals(j("""{"agent":"codex"}"""), AgentStart.params(agents[1], "", "hola"))
        // The reply's sessionId is not part of AgentStarted; only ref and cwd are kept.
        assertEquals(AgentStarted("r1", "/home/ana/app"), AgentStart.parseStarted(j("""{"ref":"r1","cwd":"/home/ana/app","sessionId":"s9"}""")))
        // Only directories are returned: the dot-named one is skipped, and the rest come out with
        // A before b.
        val (path, dirs) = AgentStart.parseDirs(j("""{"path":"/home/ana","entries":[{"name":"b","type":"dir","size":0},
            {"name":".git","type":"dir","size":0},{"name":"A","type":"dir","size":0},{"name":"x.txt","type":"file","size":3}]}"""))
        assertEquals("/home/ana" to listOf("A", "b"), path to dirs)
        // A trailing slash is ignored when taking the last path part.
        assertEquals("app", AgentStart.folderName("/home/ana/app/"))
        assertEquals("~/app", AgentStart.defaultFolder(listOf("/home/ana/app")))
    }

    private fun follow(reply: (JsonObject) -> JsonElement, listed: Boolean = true, now: Long = 0L) = runBlocking {
        val asked = mutableListOf<JsonObject>()
        var known = false
        // The arguments are the ref, a call that records each params object, the session check, a
        // reload hook that sets known from listed, a no-op, a start of 0 and the clock.
        val out = AgentStart.follow("r1", { p -> asked += p; reply(p) }, { known && it == "s9" }, { known = listed }, {}, 0L, { now })
        assertEquals(j("""{"ref":"r1"}"""), asked.first())
        out
    }

    @Test
    fun followOutcomes() {
        // Found once a reload brings the new session into the list.
        assertEquals(AgentStart.Outcome.Found("s9"), follow({ j("""{"sessionId":"s9","closed":false}""") }))
        // With listed false the session check keeps failing, so a closed reply ends as Closed
        // instead of Found.
        assertEquals(AgentStart.Outcome.Closed, follow({ j("""{"sessionId":"s9","closed":true}""") }, listed = false))
        // A failing call is "not yet"; past ten minutes it expires.
        assertEquals(AgentStart.Outcome.Expired, follow({ throw RpcException("no existe", "not-found") }, now = 10 * 60_000L))
        // The quick path's form follows the same way.
        val quick = runBlocking {
            // This overload takes one callback fewer, and its session check matches at once.
            AgentStart.follow("r1", { j("""{"sessionId":"s9"}""") }, { it == "s9" }, {}, 0L, { 0L })
        }
        assertEquals(AgentStart.Outcome.Found("s9"), quick)
    }
}
