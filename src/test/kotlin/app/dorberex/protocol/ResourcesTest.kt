/*
 * Builds stats payloads from one template, varying time, free memory, disk use and an optional
 * history. It checks how Resources parses them, merges their histories, rates memory and disk and
 * builds the chip text, and how Quotas words and sorts quotas. Memory is fixed at 16 GB and the
 * single disk at 100 GB, so free memory and disk use alone decide the levels.
 */
package app.dorberex.protocol

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/** The server page reads `stats` events, merges their history, rates memory and disk, and shows quotas. */
class ResourcesTest {
    private fun j(s: String) = Json.parseToJsonElement(s)
    /**
     * One binary gigabyte, 2^30 bytes, from which the memory and disk sizes are built.
     */
    private val gb = 1L shl 30

    /**
     * history is spliced in raw after watching, so callers pass it with its own leading comma.
     */
    private fun stats(at: Long, avail: Long, diskUsed: Long = 10 * gb, history: String = "") = Resources.parse(j(
        """{"at":$at,"cpu":12.5,"mem":{"total":${16 * gb},"avail":$avail},"disks":[{"mount":"/","total":${100 * gb},"used":$diskUsed}],
        "others":{"cpu":2.0,"rss":1024},"groups":[{"kind":"shell","id":"sh1","name":"sh1","agent":null,"procs":2,"cpu":1.5,"rss":300,
        "top":[{"pid":7,"name":"node","hint":"node server.js","cpu":1.0,"rss":100},{"pid":8,"name":"vim","hint":null,"cpu":0.0,"rss":200}]}],
        "watching":false$history}"""))

    @Test
    fun parseAndMerge() {
        val first = stats(1_000_000, 8 * gb, history = ""","history":[{"at":200000,"memUsed":1,"cpu":1},{"at":1000000,"memUsed":2,"cpu":2}]""")
        val g = first.groups.single()
        assertTrue(g.isShell)
        assertNull(g.agent)
        // vim (rss 200) comes before node (rss 100), and its label falls back to the name because
        // its hint is null.
        assertEquals(listOf("vim", "node server.js"), g.top.map { it.label })
        // Later events bring no history: each adds its own sample; older than 15 min falls off.
        val next = stats(1_000_000 + 2_000, 8 * gb)
        assertEquals(listOf(1_002_000L), next.history.map { it.at })
        // Merging from null keeps the first event's history, then next adds its own sample.
        val merged = Resources.merge(Resources.merge(null, first), next)
        assertEquals(listOf(200_000L, 1_000_000L, 1_002_000L), merged.history.map { it.at })
        // At 1,104,000 ms the 15-minute window (900,000 ms) starts at 204,000, so the sample at
        // 200,000 falls off.
        val late = Resources.merge(merged, stats(1_104_000, 8 * gb))
        assertEquals(listOf(1_000_000L, 1_002_000L, 1_104_000L), late.history.map { it.at })
    }

    @Test
    fun levelsAndChip() {
        // 8 GB free of 16 rates Ok, with no chip and no high-memory start time.
        val calm = stats(10_000, 8 * gb)
        assertEquals(ResLevel.Ok, Resources.memLevel(calm))
        assertNull(Resources.chip(calm))
        assertNull(Resources.memHighSince(calm))
        // 3 GB free means 13 of 16 GB used, about 81 %, which rates Warn.
        assertEquals(ResLevel.Warn, Resources.memLevel(stats(10_000, 3 * gb)))
        // 1 GB free means 15/16 used, which the chip rounds to 94 %. memHighSince gives 6000, the
        // time of the history's high sample.
        val full = stats(10_000, gb, history = ""","history":[{"at":6000,"memUsed":${15 * gb},"cpu":1},{"at":4000,"memUsed":${2 * gb},"cpu":1}]""")
        assertEquals("RAM 94 %" to ResLevel.Critical, Resources.chip(full))
        assertEquals(6_000L, Resources.memHighSince(full))
        // 96 of 100 GB used on the disk rates Critical, and the chip names the disk while memory
        // is only at Warn.
        assertEquals("disco 96 %" to ResLevel.Critical, Resources.chip(stats(10_000, 3 * gb, diskUsed = 96 * gb)))
        // Free space is total minus used, so 4 GB of 100.
        assertEquals("4 GB libres de 100 GB en /", Resources.diskLine(Resources.worstDisk(stats(10_000, gb, diskUsed = 96 * gb))!!))
    }

    @Test
    fun quotaView() {
        val now = 1_773_309_600_000L  // 2026-03-12 10:00 UTC
        val s = now / 1000
        fun q(json: String) = Json.decodeFromJsonElement(Quota.serializer(), j(json))
        val used = q("""{"agent":"claude","account":"ana@x.io","pct":42.4,"window":"5h","resetsAt":${s + 3600},"at":$s}""")
        // 42.4 % shows as 42, and the reset one hour after now is shown as a clock time.
        assertEquals(QuotaView("ana@x.io · usaste 42 % de 5h · se renueva a las 11:00", false, false), Quotas.view(used, now) { 0 })
        val out = q("""{"agent":"codex","pct":100,"window":"7d","resetsAt":${s + 86_400},"at":${s - 7200}}""")
        // A full quota sets both flags, and its reset a day later is shown as a date with a time.
        assertEquals(QuotaView("agotada · vuelve el 13/3 a las 10:00", true, true), Quotas.view(out, now) { 0 })
        // The exhausted quota sorts before the partly used one.
        assertEquals(listOf("codex", "claude"), Quotas.sorted(listOf(used, out), now).map { it.agent })
    }
}
