/*
 * Checks buildList, which turns sessions, shells and prefs into the list's rows without any
 * server. It receives fixed sessions and one shell, with a1|4 pinned and a fixed now. The tests
 * compare row keys for each view, for search and for grouping.
 */
package app.dorberex.desktop

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The session list's rows for each view, the accent-blind search and the grouping, as ListPane asks buildList. */
class SessionListTest {
    /**
     * A fixed clock keeps the results independent of when the test runs, so session 3, far older
     * than the rest, always lands among the dormant.
     */
    private val now = parseIsoMs("2026-03-10T12:00:00Z")

    /**
     * The default last time puts the id in the minute, so a larger id is more recent; agentId a1
     * maps to server uno and any other to dos.
     */
    private fun ses(id: String, project: String, live: String? = null, agentId: String = "a1",
                    last: String = "2026-03-10T11:0$id:00Z", title: String = "tarea $id", reason: String? = null) =
        Session(if (agentId == "a1") "uno" else "dos", agentId, id, title, project, null, null, last, live, null,
            liveSince = last, liveReason = reason, firstPrompt = "Hacé la acción pendiente del login")

    /**
     * 5 asks permission, 1 is working, 3 is on a2 and old, 4 is pinned by rows, and the rest are
     * idle in alfa or gama.
     */
    private val sessions = listOf(
        ses("1", "alfa", "working"), ses("2", "alfa", title = "Revisión de código"), ses("3", "beta", agentId = "a2", last = "2026-02-01T00:00:00Z"),
        ses("4", "gama"), ses("5", "alfa", "permission"), ses("6", "alfa"), ses("7", "alfa"),
    )
    private val shells = listOf(Shell("uno", "a1", "sh1", "/w/alfa", "bash", attached = true))

    /**
     * Every call pins a1|4 on top of the given prefs; older maps a group key to a count, which in
     * the second test lets one more row of srv:a1 show.
     */
    private fun rows(p: UiPrefs, query: String = "", older: Map<String, Int> = emptyMap(), dormantOpen: Boolean = false) =
        buildList(ListInput(sessions, shells, { true }, { if (it == "a1") "uno" else "dos" }, p.copy(pins = setOf("a1|4")), query,
            null, emptyMap(), emptyMap(), now, false, false, older, dormantOpen))

    private fun keys(p: UiPrefs, query: String = "", older: Map<String, Int> = emptyMap(), dormantOpen: Boolean = false) =
        rows(p, query, older, dormantOpen).map { it.key }

    @Test
    fun eachViewShowsItsRows() {
        // All: who needs you, the pinned, the shells, then live groups (3 rows, the rest older) and the dormant ones.
        assertEquals(listOf("lbl:needs", "s:a1|5", "lbl:pins", "s:a1|4", "shells", "g:prj:alfa", "s:a1|1", "s:a1|7", "s:a1|6", "dormant"),
            keys(UiPrefs()))
        // alfa has four live rows outside needs (1, 7, 6, 2); three show and a1|2 is folded under
        // older: 1.
        assertEquals(1, rows(UiPrefs()).filterIsInstance<LGroup>().single().older)
        assertEquals(listOf("g:prj:alfa", "s:a1|1"), keys(UiPrefs(view = "working")))
        assertEquals(listOf("s:a1|4"), keys(UiPrefs(view = "pinned")))
        assertEquals(listOf("srv:a1", "sh:sh|a1|sh1"), keys(UiPrefs(view = "shells")))
    }

    @Test
    fun searchFoldsAccentsAndGroupingFollowsThePrefs() {
        // Uppercase words without accents still match Revisión in the title and acción in the
        // first prompt; only session 2 matches both terms.
        val found = rows(UiPrefs(), "REVISION accion")
        assertEquals(listOf("filtro", "g:prj:alfa", "s:a1|2"), found.map { it.key })
        assertEquals(LFilterLine("filtro", 1, 7), found[0])
        assertEquals(true, (found[2] as LSession).snippet?.contains("acción"))
        // Grouped by server, alfa and gama merge into srv:a1, where older 1 brings a1|2 back, and
        // dormantOpen lists the a2 group under dormant.
        assertEquals(listOf("lbl:needs", "s:a1|5", "lbl:pins", "s:a1|4", "shells", "g:srv:a1", "s:a1|1", "s:a1|7", "s:a1|6", "s:a1|2",
            "dormant", "d:srv:a2"), keys(UiPrefs(groupBy = "server"), older = mapOf("srv:a1" to 1), dormantOpen = true))
    }
}
