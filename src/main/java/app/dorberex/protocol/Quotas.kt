package app.dorberex.protocol

import kotlinx.serialization.Serializable
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.roundToInt

/**
 * La cuota de uso de un agente en un servidor, tal como el servidor la leyó.
 * Los instantes van en segundos epoch, como los da el agente.
 */
@Serializable
data class Quota(
    val agent: String,
    /** La cuenta del agente (mail o alias), si se sabe. */
    val account: String? = null,
    /** Usado, de 0 a 100. Null si todavía no hay cifra. */
    val pct: Double? = null,
    /** La ventana de la cuota: "5h", "7d"… */
    val window: String? = null,
    /** Cuándo se renueva (s). */
    val resetsAt: Long? = null,
    /** Cuándo se leyó la cifra (s). */
    val at: Long = 0L,
)

/** Cómo se muestra una cuota: el texto, si la cifra es vieja y si está agotada. */
data class QuotaView(val text: String, val stale: Boolean, val agotado: Boolean)

object Quotas {
    /** Una cifra leída hace más de esto ya no se cree del todo. */
    const val STALE_MS = 60 * 60_000L

    /** Vieja: leída hace más de una hora, o ya pasó su renovación. */
    fun stale(q: Quota, now: Long): Boolean =
        now - q.at * 1000 > STALE_MS || (q.resetsAt != null && q.resetsAt * 1000 <= now)

    /** Agotada mientras no llegue su renovación. */
    fun agotado(q: Quota, now: Long): Boolean =
        (q.pct ?: 0.0) >= 100.0 && (q.resetsAt == null || q.resetsAt * 1000 > now)

    /** Las agotadas primero, las viejas al final; dentro, la más usada primero. */
    fun sorted(list: List<Quota>, now: Long): List<Quota> = list.sortedWith(
        compareBy<Quota>({ !agotado(it, now) }, { stale(it, now) }, { -(it.pct ?: -1.0) }, { it.agent }, { it.account }),
    )

    /** [tzOffsetAt] da el desfase local (ms) en un instante dado en segundos. */
    fun view(q: Quota, now: Long, tzOffsetAt: (Long) -> Int): QuotaView {
        val agotado = agotado(q, now)
        val stale = stale(q, now)
        val pct = q.pct
        val reset = q.resetsAt
        val cuenta = q.account?.let { "$it · " } ?: ""
        val text = when {
            pct == null -> "sin cifra todavía"
            agotado -> "agotada" + (reset?.let { " · vuelve ${cuando(it, now, tzOffsetAt)}" } ?: "")
            else -> "usaste ${pct.roundToInt()} %" + (q.window?.let { " de $it" } ?: "") + when {
                reset == null -> ""
                reset * 1000 <= now -> " · se renovó ${cuando(reset, now, tzOffsetAt)}"
                else -> " · se renueva ${cuando(reset, now, tzOffsetAt)}"
            }
        }
        return QuotaView(cuenta + text, stale, agotado)
    }

    /** La cuota como la muestra el mapa, en la cabecera de su servidor. */
    fun cuenta(q: Quota, now: Long): MapaCuenta = MapaCuenta(
        agent = q.agent,
        nombre = q.account ?: q.agent,
        cuota = q.pct?.let { MapaCuota(agotado(q, now), stale(q, now), it.roundToInt(), q.window) },
    )

    /** "a las 14:30" si es el mismo día local que [now], si no "el 12/3 a las 14:30". */
    private fun cuando(sec: Long, now: Long, tz: (Long) -> Int): String {
        val t = Instant.ofEpochMilli(sec * 1000 + tz(sec)).atOffset(ZoneOffset.UTC)
        val hoy = Instant.ofEpochMilli(now + tz(now / 1000)).atOffset(ZoneOffset.UTC).toLocalDate()
        val hora = "a las %02d:%02d".format(t.hour, t.minute)
        return if (t.toLocalDate() == hoy) hora else "el ${t.dayOfMonth}/${t.monthValue} $hora"
    }
}
