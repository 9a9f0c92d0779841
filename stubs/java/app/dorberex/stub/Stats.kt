/*
 * STAND-IN (stubs/): resources of the stand-in server (see StandIn.kt), read from this machine's
 * /proc. stats.watch {on}: while a channel watches, it gets a `stats` event every 2 s (shape in
 * app.dorberex.protocol.Resources); the first one carries the last 15 min of history.
 * proc.signal {pid, signal: TERM|KILL} → {alive}: only on the processes of its own sessions and
 * shells. quotas.list → {quotas}: its stand-in agents have no usage quota.
 */
package app.dorberex.stub

import app.dorberex.protocol.Resources
import java.io.File
import java.nio.file.FileSystems
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The process of [this] pty and all its descendants. */
fun Proc.tree(): List<ProcessHandle> =
    ProcessHandle.of(pty.pid()).map { listOf(it) + it.descendants().toList() }.orElse(emptyList())

private fun rss(pid: Long): Long = runCatching {
    File("/proc/$pid/status").readLines().first { it.startsWith("VmRSS:") }.split(Regex("\\s+"))[1].toLong() * 1024
}.getOrDefault(0L)

private fun meminfo(): Pair<Long, Long> {
    val m = File("/proc/meminfo").readLines().associate { l -> l.substringBefore(':') to l.substringAfter(':').trim().split(' ')[0].toLong() * 1024 }
    return (m["MemTotal"] ?: 0L) to (m["MemAvailable"] ?: m["MemFree"] ?: 0L)
}

/** Busy and total CPU ticks of the machine so far. */
private fun cpuTicks(): Pair<Long, Long> {
    val t = File("/proc/stat").readLines().first().trim().split(Regex("\\s+")).drop(1).take(8).map { it.toLong() }
    return (t.sum() - t[3] - t[4]) to t.sum()
}

private class Sample(val at: Long, val memUsed: Long, val cpu: Double)

fun Server.stats() {
    val watchers: MutableSet<Peer> = ConcurrentHashMap.newKeySet()
    val history = ConcurrentLinkedDeque<Sample>()
    val cpuBefore = HashMap<Long, Long>()  // pid → cpu ms at the previous sample
    val fresh: MutableSet<Peer> = ConcurrentHashMap.newKeySet()  // watchers still owed the history

    fun historyJson() = buildJsonArray {
        history.forEach { s -> add(buildJsonObject { put("at", s.at); put("memUsed", s.memUsed); put("cpu", s.cpu) }) }
    }
    fun send(p: Peer, e: JsonObject, withHistory: Boolean) {
        val watching = watchers.any { it !== p && it.device != p.device }
        p.event("stats", JsonObject(e + ("watching" to JsonPrimitive(watching)) +
            (if (withHistory) mapOf("history" to historyJson()) else emptyMap())))
    }

    thread(isDaemon = true, name = "stats $name") {
        var ticks = cpuTicks()
        var at = System.currentTimeMillis()
        while (true) {
            Thread.sleep(2_000)
            val now = System.currentTimeMillis()
            val t = cpuTicks()
            val cpu = if (t.second > ticks.second) 100.0 * (t.first - ticks.first) / (t.second - ticks.second) else 0.0
            val (total, avail) = meminfo()
            history += Sample(now, total - avail, cpu)
            while (history.first.at < now - Resources.HISTORY_MS) history.removeFirst()
            val elapsed = (now - at).coerceAtLeast(1)
            ticks = t; at = now
            if (watchers.isEmpty()) { cpuBefore.clear(); continue }

            // CPU of each process since the last sample, as a share of the whole machine.
            val cores = Runtime.getRuntime().availableProcessors()
            val seen = HashMap<Long, Double>()
            fun pcpu(h: ProcessHandle): Double = seen.getOrPut(h.pid()) {
                val ms = h.info().totalCpuDuration().map { it.toMillis() }.orElse(0L)
                val before = cpuBefore.put(h.pid(), ms)
                if (before == null) 0.0 else 100.0 * (ms - before).coerceAtLeast(0) / (elapsed * cores)
            }
            val mine = HashSet<Long>()
            var groupsCpu = 0.0
            fun group(kind: String, id: String, name: String, agent: String?, p: Proc) = p.tree().let { tree ->
                tree.forEach { mine += it.pid() }
                val procs = tree.map { h -> Triple(h, pcpu(h), rss(h.pid())) }
                groupsCpu += procs.sumOf { it.second }
                buildJsonObject {
                    put("kind", kind); put("id", id); put("name", name); put("agent", agent)
                    put("procs", tree.size); put("cpu", procs.sumOf { it.second }); put("rss", procs.sumOf { it.third })
                    put("top", buildJsonArray {
                        procs.drop(1).sortedByDescending { it.third }.take(5).forEach { (h, c, r) ->
                            val cmd = h.info().commandLine().orElse(null)
                            add(buildJsonObject {
                                put("pid", h.pid())
                                put("name", runCatching { File("/proc/${h.pid()}/comm").readText().trim() }.getOrDefault("?"))
                                put("hint", cmd?.let { if (it.length > 80) it.take(79) + "…" else it })
                                put("cpu", c); put("rss", r)
                            })
                        }
                    })
                }
            }
            val groups = work.sessions.values.filter { it.proc.alive }.map { s -> group("session", s.id, s.prompt ?: s.proc.cwd.name, s.agent, s.proc) } +
                work.shells.map { (n, p) -> group("shell", n, n, null, p) }
            var othersRss = 0L
            ProcessHandle.allProcesses().forEach { h -> if (h.pid() !in mine) othersRss += rss(h.pid()) }
            cpuBefore.keys.retainAll(seen.keys)
            val disks = FileSystems.getDefault().fileStores.filter { fs ->
                fs.name().startsWith("/dev/") || fs.type() in setOf("overlay", "zfs", "btrfs")
            }.distinctBy { it.name() }.mapNotNull { fs ->
                val mount = fs.toString().substringBefore(" (")
                runCatching { Triple(mount, fs.totalSpace, fs.totalSpace - fs.unallocatedSpace) }.getOrNull()?.takeIf { it.second > 0 }
            }
            val e = buildJsonObject {
                put("at", now); put("cpu", cpu)
                put("mem", buildJsonObject { put("total", total); put("avail", avail) })
                put("disks", buildJsonArray {
                    disks.forEach { (m, tot, used) -> add(buildJsonObject { put("mount", m); put("total", tot); put("used", used) }) }
                })
                put("others", buildJsonObject { put("cpu", (cpu - groupsCpu).coerceAtLeast(0.0)); put("rss", othersRss) })
                put("groups", JsonArray(groups))
            }
            watchers.forEach { send(it, e, fresh.remove(it)) }
        }
    }

    on("stats.watch") { c ->
        val on = c.params["on"]?.jsonPrimitive?.booleanOrNull ?: true
        if (on && watchers.add(c.peer)) {
            fresh += c.peer
            c.peer.onClose += { watchers.remove(c.peer); fresh.remove(c.peer) }
        }
        if (!on) { watchers.remove(c.peer); fresh.remove(c.peer) }
        buildJsonObject { put("watching", watchers.isNotEmpty()) }
    }

    on("proc.signal") { c ->
        val pid = c.params["pid"]?.jsonPrimitive?.content?.toLongOrNull() ?: throw RpcError("bad-params", "falta pid")
        val mine = (work.sessions.values.map { it.proc } + work.shells.values).flatMap { it.tree() }
        val h = mine.firstOrNull { it.pid() == pid }
            ?: throw RpcError("forbidden", "el proceso $pid no es de una sesión ni de una shell de $name")
        when (c.opt("signal") ?: "TERM") {
            "TERM" -> h.destroy()
            "KILL" -> h.destroyForcibly()
            else -> throw RpcError("bad-params", "señal desconocida: ${c.opt("signal")}")
        }
        runCatching { h.onExit().get(2, TimeUnit.SECONDS) }
        buildJsonObject { put("alive", h.isAlive) }
    }

    on("quotas.list") { buildJsonObject { put("quotas", JsonArray(emptyList())) } }
}
