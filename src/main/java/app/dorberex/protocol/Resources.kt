package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlin.math.roundToLong

/** Memoria del servidor, en bytes. */
data class Mem(val total: Double, val avail: Double)

/** Un disco montado, en bytes. */
data class Disk(val mount: String, val total: Long, val used: Long) {
    val usedRatio: Double get() = if (total > 0) used.toDouble() / total else 0.0
}

/** Una muestra de la historia: memoria usada (bytes) y CPU (%), en el instante [at] (ms). */
data class StatsSample(val at: Long, val memUsed: Double, val cpu: Double)

/** Un proceso de un grupo: [label] es lo que se muestra, [hint] la línea de comando corta. */
data class ProcInfo(val pid: Int, val name: String, val label: String, val hint: String?, val cpu: Double, val rss: Long)

/** Lo que consume una sesión ([id]) o una shell ([name]) con todos sus procesos. */
data class ResGroup(
    val isShell: Boolean,
    val id: String,
    val name: String,
    val label: String?,
    val agent: String?,
    val procs: Int,
    val cpu: Double,
    val rss: Long,
    /** Los procesos hijos más pesados, el más pesado primero. */
    val top: List<ProcInfo>,
)

/** Estadísticas de un servidor (evento `stats`); [history] cubre los últimos 15 min. */
data class ServerStats(
    val at: Long,
    val cpuPct: Double,
    val mem: Mem,
    val disks: List<Disk>,
    val groups: List<ResGroup>,
    val othersCpu: Double,
    val othersRss: Long,
    /** Alguien (otro dispositivo) está mirando en vivo. */
    val watching: Boolean,
    val history: List<StatsSample>,
)

enum class ResLevel { Ok, Warn, Critical }

/** Una alerta de recursos: memoria ([kind] "mem") o disco ("disk"), con el culpable si se sabe. */
data class ResAlert(val kind: String, val text: String, val group: ResGroup? = null, val proc: ProcInfo? = null, val disk: Disk? = null)

/** Un proceso a terminar, con su servidor y su grupo. */
data class KillTarget(val agentId: String, val server: String, val group: ResGroup, val proc: ProcInfo)

/**
 * El evento `stats` del servidor y cómo se muestra. Forma del evento (números en bytes, % y ms):
 * `{at, cpu, mem: {total, avail}, disks: [{mount, total, used}], others: {cpu, rss}, watching,
 *   groups: [{kind: "session"|"shell", id, name, label?, agent?, procs, cpu, rss,
 *             top: [{pid, name, label?, hint?, cpu, rss}]}],
 *   history?: [{at, memUsed, cpu}]}`
 */
object Resources {
    const val HISTORY_MS = 15 * 60_000L
    const val MEM_WARN = 0.8
    const val MEM_CRITICAL = 0.9
    const val DISK_WARN = 0.9
    const val DISK_CRITICAL = 0.95

    /** Lee un evento `stats`; tira si falta lo esencial (`at` o la memoria). */
    fun parse(data: JsonElement): ServerStats {
        val o = data.jsonObject
        val at = o.long("at") ?: error("stats sin at")
        val memO = o.obj("mem") ?: error("stats sin mem")
        val mem = Mem(memO.double("total") ?: error("stats sin mem.total"), memO.double("avail") ?: 0.0)
        val cpu = o.double("cpu") ?: 0.0
        val others = o.obj("others")
        val history = o.arr("history").map { h ->
            val ho = h.jsonObject
            StatsSample(ho.long("at") ?: at, ho.double("memUsed") ?: 0.0, ho.double("cpu") ?: 0.0)
        }
        return ServerStats(
            at = at,
            cpuPct = cpu,
            mem = mem,
            disks = o.arr("disks").map {
                val d = it.jsonObject
                Disk(d.str("mount") ?: "/", d.long("total") ?: 0L, d.long("used") ?: 0L)
            },
            groups = o.arr("groups").map { group(it.jsonObject) },
            othersCpu = others?.double("cpu") ?: 0.0,
            othersRss = others?.long("rss") ?: 0L,
            watching = o.bool("watching") ?: false,
            // Sin historia, el evento aporta su propia muestra.
            history = history.ifEmpty { listOf(StatsSample(at, mem.total - mem.avail, cpu)) },
        )
    }

    private fun group(g: JsonObject): ResGroup {
        val id = g.str("id") ?: ""
        return ResGroup(
            isShell = g.str("kind") == "shell",
            id = id,
            name = g.str("name") ?: id,
            label = g.str("label"),
            agent = g.str("agent"),
            procs = g.long("procs")?.toInt() ?: 0,
            cpu = g.double("cpu") ?: 0.0,
            rss = g.long("rss") ?: 0L,
            top = g.arr("top").map {
                val p = it.jsonObject
                val name = p.str("name") ?: "?"
                val hint = p.str("hint")
                ProcInfo(p.long("pid")?.toInt() ?: 0, name, p.str("label") ?: hint ?: name, hint,
                    p.double("cpu") ?: 0.0, p.long("rss") ?: 0L)
            }.sortedByDescending { it.rss },
        )
    }

    /** El último evento manda; la historia se junta y se recorta a los últimos 15 min. */
    fun merge(old: ServerStats?, new: ServerStats): ServerStats {
        if (old == null) return new
        val hist = (old.history + new.history).associateBy { it.at }.values
            .filter { it.at > new.at - HISTORY_MS && it.at <= new.at }
            .sortedBy { it.at }
        return new.copy(history = hist)
    }

    fun memUsedRatio(mem: Mem): Double =
        if (mem.total > 0) ((mem.total - mem.avail) / mem.total).coerceIn(0.0, 1.0) else 0.0

    fun memAvail(mem: Mem): Long = mem.avail.roundToLong()

    fun memLevel(st: ServerStats): ResLevel = level(memUsedRatio(st.mem), MEM_WARN, MEM_CRITICAL)

    /** Desde cuándo (ms) la memoria sigue por encima del nivel crítico; null si ahora no lo está. */
    fun memHighSince(st: ServerStats): Long? {
        if (memUsedRatio(st.mem) < MEM_CRITICAL || st.mem.total <= 0) return null
        var since = st.at
        for (s in st.history.sortedByDescending { it.at }) {
            if (s.at > st.at) continue
            if (s.memUsed / st.mem.total < MEM_CRITICAL) break
            since = s.at
        }
        return since
    }

    fun memLine(mem: Mem): String {
        val used = (mem.total - mem.avail).coerceAtLeast(0.0).roundToLong()
        return "${bytes(used)} de ${bytes(mem.total.roundToLong())} · quedan ${bytes(memAvail(mem))}"
    }

    /** El disco más lleno; null si el servidor no informa discos. */
    fun worstDisk(st: ServerStats): Disk? = st.disks.maxByOrNull { it.usedRatio }

    fun diskLevel(disk: Disk): ResLevel = level(disk.usedRatio, DISK_WARN, DISK_CRITICAL)

    fun diskLine(disk: Disk): String =
        "${bytes((disk.total - disk.used).coerceAtLeast(0))} libres de ${bytes(disk.total)} en ${disk.mount}"

    fun cpuLine(st: ServerStats): String =
        "sesiones y shells ${pct(st.groups.sumOf { it.cpu })} · el resto ${pct(st.othersCpu)}"

    /** Los grupos, el que más memoria usa primero. */
    fun byMemory(st: ServerStats): List<ResGroup> = st.groups.sortedByDescending { it.rss }

    /** La pastilla del servidor: solo cuando memoria o disco están altos; muestra el peor. */
    fun chip(st: ServerStats): Pair<String, ResLevel>? {
        val mem = memLevel(st)
        val disk = worstDisk(st)
        val dl = disk?.let { diskLevel(it) } ?: ResLevel.Ok
        return when {
            mem == ResLevel.Ok && dl == ResLevel.Ok -> null
            mem >= dl -> "RAM ${pct(memUsedRatio(st.mem) * 100)}" to mem
            else -> "disco ${pct(disk!!.usedRatio * 100)}" to dl
        }
    }

    /** Un porcentaje redondeado, con espacio: "42 %". */
    fun pct(v: Double): String = "${v.roundToLong()} %"

    /** Bytes en unidades de 1024: "512 MB", "1.6 GB", "16 GB". */
    fun bytes(n: Long): String {
        if (n < 1024) return "$n B"
        val units = listOf("KB", "MB", "GB", "TB")
        var v = n / 1024.0
        var i = 0
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        val num = if (v < 10) (Math.round(v * 10) / 10.0).let { if (it % 1.0 == 0.0) "${it.toLong()}" else "$it" }
            else "${v.roundToLong()}"
        return "$num ${units[i]}"
    }

    fun headerLine(g: ResGroup): String = "${pct(g.cpu)} de CPU · ${bytes(g.rss)} de memoria"

    /** Confirmación de terminar [p] (señal TERM); [label] nombra al agente del grupo. */
    fun confirmText(g: ResGroup, p: ProcInfo, label: (String?) -> String): String =
        if (g.isShell) "Se le pide a ${p.label} (pid ${p.pid}) que termine. La shell ${g.name} sigue abierta."
        else "Se le pide a ${p.label} (pid ${p.pid}) que termine. ${label(g.agent)} sigue con la sesión: solo se corta este proceso."

    /** Texto del pedido de forzar: el proceso no terminó con TERM. */
    fun forceText(p: ProcInfo): String =
        "${p.label} (pid ${p.pid}) no terminó. Forzarlo lo corta en seco: lo que no haya guardado se pierde."

    private fun level(r: Double, warn: Double, critical: Double) = when {
        r >= critical -> ResLevel.Critical
        r >= warn -> ResLevel.Warn
        else -> ResLevel.Ok
    }
}

private fun JsonObject.prim(k: String) = this[k] as? JsonPrimitive
private fun JsonObject.str(k: String): String? = prim(k)?.takeIf { it.isString }?.content
private fun JsonObject.long(k: String): Long? = prim(k)?.let { it.longOrNull ?: it.doubleOrNull?.roundToLong() }
private fun JsonObject.double(k: String): Double? = prim(k)?.doubleOrNull
private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
private fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray).orEmpty()
