package app.dorberex.protocol

import kotlinx.serialization.Serializable

/** Un paso de la puesta a punto: su número ([id], "01"…) y la tarjeta que lo muestra ([card]). */
data class SetupStep(val id: String, val card: String)

/** El paso que sigue (null si no queda) y si las llaves corren peligro. */
data class SetupResult(val next: SetupStep?, val urgentKeys: Boolean)

/** Un paso en la barra: número, nombre, si está hecho y si es el que sigue. */
data class SetupBarItem(val n: String, val label: String, val done: Boolean, val current: Boolean)

sealed interface SetupView {
    data object Hidden : SetupView
    data object Done : SetupView
    data class Folded(val title: String, val bar: List<SetupBarItem>) : SetupView
    data class Open(val result: SetupResult, val achieved: String?, val bar: List<SetupBarItem>) : SetupView
}

/**
 * Lo que la puesta a punto recuerda: los pasos [done] (una vez hechos, quedan hechos), los
 * descartados, el último logrado ([last]) y cuándo se completó todo ([finishedAt]).
 */
@Serializable
data class SetupMarks(
    val done: Set<String> = emptySet(),
    val dismissed: Set<String> = emptySet(),
    val last: String? = null,
    val finishedAt: Long? = null,
) {
    fun dismiss(id: String): SetupMarks = copy(dismissed = dismissed + id)

    /** Se entró a una terminal: el paso de entrar queda hecho. */
    fun terminal(): SetupMarks = reach(setOf(Setup.STEP_IN))

    /** Marca hechos los [ids]; el último de ellos, en el orden de los pasos, pasa a ser el logrado. */
    fun reach(ids: Set<String>): SetupMarks {
        val fresh = Setup.order.filter { it in ids && it !in done }
        return if (fresh.isEmpty()) this else copy(done = done + fresh, last = fresh.last())
    }
}

/** Los pasos de la puesta a punto, sus textos y la vista que sale de las marcas. */
object Setup {
    const val CONNECT = "01"
    const val STEP_IN = "02"
    const val POCKET = "03"
    const val KEYS = "04"
    const val TEAM = "05"

    /** Dónde corre la app: da el nombre del equipo en los textos. */
    enum class App(val here: String) { Mac("esta Mac") }

    data class Copy(val title: String, val text: String)

    private class Def(val id: String, val label: String, val achieved: String)

    private val defs = listOf(
        Def(CONNECT, "Conectar", "Conectaste un servidor"),
        Def(STEP_IN, "Entrar", "Entraste a una terminal"),
        Def(POCKET, "Bolsillo", "Dorberex ya está en tu teléfono"),
        Def(KEYS, "Llaves", "Las llaves tienen su código"),
        Def(TEAM, "Equipo", "Invitaste a tu equipo"),
    )

    internal val order: List<String> = defs.map { it.id }

    /** Pasado un día de completa, la puesta a punto ya no se muestra. */
    private const val DONE_MS = 24 * 60 * 60_000L

    /** Con más de un dispositivo, entrar pudo pasar en otro: la tarjeta deja marcarlo a mano. */
    private fun card(id: String, multiDevice: Boolean): String = when (id) {
        CONNECT -> "connect"
        STEP_IN -> if (multiDevice) "step-in-phone" else "step-in"
        POCKET -> "pocket"
        KEYS -> "keys"
        else -> "team"
    }

    /**
     * La vista y las marcas nuevas. [reached] son los pasos que el estado de la app da por
     * cumplidos ahora (servidores, dispositivos, llaves, invitaciones); se suman a las marcas.
     * Con [busy] y sin [open], la sección se pliega.
     */
    fun view(
        marks: SetupMarks, reached: Set<String>, multiDevice: Boolean, urgentKeys: Boolean,
        busy: Boolean, open: Boolean, now: Long,
    ): Pair<SetupView, SetupMarks> {
        var m = marks.reach(reached)
        val next = defs.firstOrNull { it.id !in m.done && it.id !in m.dismissed }
        val bar = defs.mapIndexed { i, d -> SetupBarItem("${i + 1}", d.label, d.id in m.done, d.id == next?.id) }
        if (next == null) {
            if (m.finishedAt == null) m = m.copy(finishedAt = now)
            val view = if (m.done.isEmpty() || now - (m.finishedAt ?: now) > DONE_MS) SetupView.Hidden else SetupView.Done
            return view to m
        }
        if (busy && !open) return SetupView.Folded("Puesta a punto · ${m.done.size} de ${defs.size}", bar) to m
        val achieved = defs.firstOrNull { it.id == m.last }?.achieved
        return SetupView.Open(SetupResult(SetupStep(next.id, card(next.id, multiDevice)), urgentKeys), achieved, bar) to m
    }

    /** "Paso 2 de 5 · Entrar". */
    fun stepLabel(step: SetupStep): String {
        val i = defs.indexOfFirst { it.id == step.id }
        return "Paso ${i + 1} de ${defs.size} · ${defs.getOrNull(i)?.label ?: step.id}"
    }

    /** El título y el texto de la tarjeta de [step]. */
    fun copy(step: SetupStep, serverName: String, multiDevice: Boolean, app: App): Copy = when (step.card) {
        "connect" -> Copy(
            "Conectá tu primer servidor",
            "Instalá Dorberex en el servidor donde corren tus agentes y pegá acá el código que te da. " +
                "Lo que viaja entre ${app.here} y el servidor va cifrado.",
        )
        "step-in" -> Copy(
            "Entrá a $serverName",
            "Abrí una terminal en $serverName desde ${app.here}: los agentes que arranques ahí aparecen en la lista.",
        )
        "step-in-phone" -> Copy(
            "Entrá a $serverName",
            "Abrí una terminal en $serverName, desde ${app.here} o desde el teléfono. Si ya lo hiciste en otro lado, marcalo.",
        )
        "pocket" -> Copy(
            "Llevalo en el bolsillo",
            "Abrí el link en tu teléfono: te avisa cuando un agente pide permiso y le contestás desde ahí.",
        )
        "keys" -> Copy(
            "Guardá las llaves",
            if (multiDevice) "Generá el código de la organización: con él, tus otros dispositivos recuperan las llaves si perdés ${app.here}."
            else "Generá el código de la organización: si perdés ${app.here}, sin ese código las llaves no se recuperan.",
        )
        else -> Copy(
            "Sumá a tu equipo",
            "Invitá a quien trabaje con vos en $serverName: cada uno entra con sus propias llaves.",
        )
    }
}
