package app.dorberex.protocol

import kotlin.math.max

// El mapa de encargos: columnas (una por servidor), nodos (sesiones, repartos, subagentes, «+ N»),
// marcos de permiso firmado y aristas. Todas las medidas van en dp enteros.
// AppState junta lo que sabe de cada servidor en MapaServidor/MapaSesion/MapaEncargo/MapaLote/
// MapaPermiso y EncargoMapa.armar lo ubica; la vista solo dibuja.

/** Un servidor, como entra al mapa; también es el «doblaje» de un [MapaPlegado]. */
data class MapaServidor(
    val agentId: String,
    val name: String,
    val offline: Boolean = false,
    /** Servidor oculto: nunca tiene columna. */
    val archivado: Boolean = false,
    val cuentas: List<MapaCuenta> = emptyList(),
)

/** El estado de una sesión en una línea, con su tono ("permiso", "trabajando", "fin", "libre"). */
data class MapaLinea(val texto: String, val tono: String? = null)

/** Una sesión, como entra al mapa. */
data class MapaSesion(
    val agentId: String,
    val sessionId: String,
    val label: String,
    val agent: String = "claude",
    val titulo: String? = null,
    val linea: MapaLinea? = null,
    /** Te necesita (permiso o pregunta). */
    val necesita: Boolean = false,
    /** Por qué ya no está (sesión fantasma); null si está viva. */
    val fantasma: String? = null,
    /** Por qué no podés contestarle desde acá; null si podés. */
    val motivo: String? = null,
    /** Desde cuándo está en su estado (ms). */
    val desde: Long? = null,
    /** Gasto estimado en US$. */
    val costo: Double? = null,
    val subagentes: List<String> = emptyList(),
) {
    /** La misma clave que `Session.key`. */
    val key: String get() = "$agentId|$sessionId"
}

/**
 * Un encargo de la sesión [de] a la sesión [a] (claves `agentId|sessionId`). [estado] es el del
 * servidor: "sent", "working", "permission", "answered", "done", "failed"…
 */
data class MapaEncargo(val de: String, val a: String, val estado: String)

/** Un reparto: un mismo pedido de [de] a varias sesiones. */
data class MapaLote(
    val id: String,
    val titulo: String,
    val de: String,
    val destinos: List<MapaEncargo>,
    val texto: String? = null,
    val enviado: Long? = null,
    val enCurso: Boolean = true,
)

/** Un permiso firmado de la sesión [de]; [estado] "active", "revoked", "expired"… */
data class MapaPermiso(val hash: String, val de: String, val destinos: Int, val used: Int, val max: Int, val exp: Long, val estado: String)

data class MapaConteo(val sesiones: Int, val servidores: Int, val enCurso: Int)

data class MapaColumna(
    val key: String, val x: Int, val y: Int, val w: Int, val h: Int,
    val name: String, val agentId: String, val offline: Boolean,
    val cuentas: List<MapaCuenta>,
    /** Cuentas que no entran en la cabecera (se muestran 3). */
    val mas: Int,
    /** Sesiones del servidor. */
    val n: Int,
)

data class MapaNodo(
    val key: String,
    /** "sesion", "lote", "mas" o "subagente". */
    val tipo: String,
    val x: Int, val y: Int, val w: Int, val h: Int,
    val agentId: String,
    val sessionId: String? = null,
    /** Clave del nodo madre (subagente) o de origen (lote). */
    val de: String? = null,
    /** Id del lote. */
    val id: String? = null,
    /** Lote: destinos; «+ N»: sesiones que se pliegan. */
    val n: Int = 0,
    /** Lote: destinos que respondieron. */
    val k: Int = 0,
    /** «+ N»: la columna está abierta. */
    val abierta: Boolean = false,
    val titulo: String? = null,
    val label: String? = null,
    val necesita: Boolean = false,
    val fantasma: String? = null,
    val agent: String? = null,
    val linea: MapaLinea? = null,
    val sesion: MapaSesion? = null,
    val lote: MapaLote? = null,
) {
    val cx: Int get() = x + w / 2
    val cy: Int get() = y + h / 2
}

/** El marco de un permiso firmado. */
data class MapaMarco(
    val key: String, val x: Int, val y: Int, val w: Int, val h: Int,
    val de: String, val destinos: Int, val used: Int, val max: Int,
    val vigente: Boolean, val exp: Long, val estado: String,
)

/** Una arista como polilínea; [x1]..[y2] son su primer y último punto. */
data class MapaArista(val tipo: String, val tono: String?, val puntos: List<Pair<Int, Int>>) {
    val x1: Int get() = puntos.first().first
    val y1: Int get() = puntos.first().second
    val x2: Int get() = puntos.last().first
    val y2: Int get() = puntos.last().second
}

/** Un servidor que quedó fuera del mapa por no tener nada que mostrar. */
sealed class MapaPlegado {
    abstract val doblaje: MapaServidor
    val name: String get() = doblaje.name
    val offline: Boolean get() = doblaje.offline

    data class Real(override val doblaje: MapaServidor) : MapaPlegado()
    data class Archivada(override val doblaje: MapaServidor) : MapaPlegado()
}

data class Mapa(
    val columnas: List<MapaColumna>,
    val nodos: List<MapaNodo>,
    val marcos: List<MapaMarco>,
    val aristas: List<MapaArista>,
    /** Alto de la cabecera de las columnas. */
    val cabeza: Int,
    val ancho: Int,
    val alto: Int,
    /** Separación entre columnas. */
    val gap: Int,
    /** La caja por la que arranca la selección: la primera sesión que te necesita. */
    val inicial: String?,
    val conteo: MapaConteo,
    val plegados: List<MapaPlegado>,
    /** Los encargos sueltos, para el detalle de su sesión de origen. */
    val encargos: List<MapaEncargo> = emptyList(),
)

/** Una cuenta de agente en la cabecera de un servidor, con su cuota si se conoce. */
data class MapaCuenta(val agent: String, val nombre: String, val cuota: MapaCuota?)

data class MapaCuota(val agotado: Boolean, val stale: Boolean, val pct: Int, val ventana: String?)

/** Una cuenta lista para mostrar; [tono] "agotada", "vieja", "sin-cuota" o null. */
data class MapaCuentaFila(val nombre: String, val cuota: String, val tono: String?, val pct: Int?, val voz: String)

data class MapaFila(val k: String, val v: String? = null, val hora: Long? = null, val plata: Double? = null, val tono: String? = null)

data class MapaRespuesta(val key: String, val quien: String, val estado: String, val tono: String?)

/** Una acción del detalle; [estilo] "primario", "peligro" u otro; [lote] el reparto al que toca. */
data class MapaAccion(
    val id: String,
    val label: String,
    val estilo: String = "secundario",
    val habilitada: Boolean = true,
    val motivo: String? = null,
    val lote: String? = null,
)

data class MapaDetalle(
    val key: String,
    val tipo: String,
    val titulo: String,
    val sub: String,
    val tono: String?,
    val filas: List<MapaFila> = emptyList(),
    val respuestas: List<MapaRespuesta> = emptyList(),
    val texto: String? = null,
    val acciones: List<MapaAccion> = emptyList(),
)

object EncargoMapa {
    const val MARGEN = 24
    const val COL_W = 260
    const val GAP = 40
    const val PAD = 12
    const val SESION_H = 56
    const val LOTE_H = 52
    const val SUB_H = 30
    const val MAS_H = 36
    const val MARCO_H = 40
    const val V_GAP = 10
    /** Sesiones por columna antes del «+ N». */
    const val VISIBLES = 6

    /**
     * Arma el mapa. Entran las sesiones que te necesitan o están en un encargo, reparto o permiso
     * ([todas] suma las demás); los subagentes solo con [subs]; una columna en [abiertas] (agentId)
     * muestra todas sus sesiones. [now] (ms) decide qué permisos siguen vigentes.
     */
    fun armar(
        servidores: List<MapaServidor>,
        sesiones: List<MapaSesion>,
        encargos: List<MapaEncargo>,
        lotes: List<MapaLote>,
        permisos: List<MapaPermiso>,
        todas: Boolean,
        subs: Boolean,
        abiertas: Set<String>,
        now: Long,
    ): Mapa {
        // Un reparto a varios servidores llega una vez por servidor: va como uno, con todos sus destinos.
        val lotes = lotes.groupBy { it.id }.map { (_, l) -> l.first().copy(destinos = l.flatMap { it.destinos }.distinctBy { it.a }, enCurso = l.any { it.enCurso }) }
        val metidas = buildSet {
            encargos.forEach { add(it.de); add(it.a) }
            lotes.forEach { l -> add(l.de); l.destinos.forEach { add(it.a) } }
            permisos.forEach { add(it.de) }
        }
        val plegados = mutableListOf<MapaPlegado>()
        val conCosas = mutableListOf<Pair<MapaServidor, List<MapaSesion>>>()
        for (s in servidores) {
            val cands = sesiones.filter { it.agentId == s.agentId && (todas || it.necesita || it.key in metidas) }
                .sortedWith(compareBy({ !it.necesita }, { it.key !in metidas }))
            when {
                s.archivado -> plegados += MapaPlegado.Archivada(s)
                cands.isEmpty() -> plegados += MapaPlegado.Real(s)
                else -> conCosas += s to cands
            }
        }
        // Cabecera: 10 arriba + título 20 + lo más alto de las columnas (22 por cuenta, 3 como
        // mucho, + 18 del «N más») + 12 abajo.
        val contenido = conCosas.maxOfOrNull { (s, _) ->
            if (s.offline || s.cuentas.isEmpty()) 22 else minOf(3, s.cuentas.size) * 22 + (if (s.cuentas.size > 3) 18 else 0)
        } ?: 22
        val cabeza = 10 + 20 + contenido + 12

        val columnas = mutableListOf<MapaColumna>()
        val nodos = mutableListOf<MapaNodo>()
        val aristas = mutableListOf<MapaArista>()
        var abajo = MARGEN + cabeza
        conCosas.forEachIndexed { i, (s, cands) ->
            val x = MARGEN + i * (COL_W + GAP)
            val nx = x + PAD
            val nw = COL_W - 2 * PAD
            var y = MARGEN + cabeza + V_GAP
            val abierta = s.agentId in abiertas
            val visibles = if (cands.size > VISIBLES && !abierta) cands.take(VISIBLES) else cands
            for (se in visibles) {
                val nodo = MapaNodo(
                    key = "s:${se.key}", tipo = "sesion", x = nx, y = y, w = nw, h = SESION_H,
                    agentId = se.agentId, sessionId = se.sessionId, titulo = se.titulo, label = se.label,
                    necesita = se.necesita, fantasma = se.fantasma, agent = se.agent, linea = se.linea, sesion = se,
                )
                nodos += nodo
                y += SESION_H + V_GAP
                if (subs) se.subagentes.forEachIndexed { j, nombre ->
                    val sub = MapaNodo(
                        key = "sa:${se.key}:$j", tipo = "subagente", x = nx + 24, y = y, w = nw - 24, h = SUB_H,
                        agentId = se.agentId, sessionId = se.sessionId, de = nodo.key, label = nombre, agent = se.agent,
                    )
                    nodos += sub
                    aristas += MapaArista("subagente", null,
                        listOf(nodo.x + PAD to nodo.y + nodo.h, nodo.x + PAD to sub.cy, sub.x to sub.cy))
                    y += SUB_H + V_GAP
                }
            }
            if (cands.size > VISIBLES) {
                nodos += MapaNodo(
                    key = "m:${s.agentId}", tipo = "mas", x = nx, y = y, w = nw, h = MAS_H,
                    agentId = s.agentId, n = cands.size - VISIBLES, abierta = abierta,
                )
                y += MAS_H + V_GAP
            }
            val h = y - MARGEN + PAD - V_GAP
            columnas += MapaColumna(
                key = "c:${s.agentId}", x = x, y = MARGEN, w = COL_W, h = h, name = s.name, agentId = s.agentId,
                offline = s.offline, cuentas = s.cuentas, mas = max(0, s.cuentas.size - 3),
                n = sesiones.count { it.agentId == s.agentId },
            )
            abajo = max(abajo, MARGEN + h)
        }

        val porKey = nodos.associateBy { it.key }
        fun sesion(key: String) = porKey["s:$key"]
        fun canal(n: MapaNodo) = columnas.first { it.agentId == n.agentId }.let { it.x + it.w + GAP / 2 }

        // Repartos: en un carril a la derecha de las columnas, a la altura de su origen.
        val carril = MARGEN + columnas.size * (COL_W + GAP)
        var libre = MARGEN + cabeza + V_GAP
        for (l in lotes) {
            val origen = sesion(l.de)
            val y = max(origen?.let { it.cy - LOTE_H / 2 } ?: libre, libre)
            val k = l.destinos.count { respondio(it.estado) }
            val nodo = MapaNodo(
                key = "l:${l.id}", tipo = "lote", x = carril, y = y, w = COL_W - 2 * PAD, h = LOTE_H,
                agentId = origen?.agentId ?: l.de.substringBefore('|'), de = origen?.key, id = l.id,
                n = l.destinos.size, k = k, titulo = l.titulo, label = l.titulo, lote = l,
            )
            nodos += nodo
            libre = y + LOTE_H + V_GAP
            abajo = max(abajo, libre)
            if (origen != null) aristas += MapaArista("lote", if (l.enCurso) null else "fin",
                listOf(origen.x + origen.w to origen.cy, nodo.x to nodo.cy))
            for (e in l.destinos) sesion(e.a)?.let { d ->
                aristas += MapaArista("encargo", if (respondio(e.estado)) "fin" else null, ruta(nodo, d, canal(d)))
            }
        }
        for (e in encargos) {
            val o = sesion(e.de) ?: continue
            val d = sesion(e.a) ?: continue
            aristas += MapaArista("encargo", if (respondio(e.estado)) "fin" else null, ruta(o, d, canal(o)))
        }

        var ancho = max(carril - GAP + (if (lotes.isEmpty()) 0 else GAP + COL_W), MARGEN) + MARGEN
        val marcoW = max(ancho - 2 * MARGEN, 560)
        val marcos = permisos.mapIndexed { i, p ->
            MapaMarco(
                key = "p:${p.hash}", x = MARGEN, y = abajo + GAP + i * (MARCO_H + V_GAP), w = marcoW, h = MARCO_H,
                de = "s:${p.de}", destinos = p.destinos, used = p.used, max = p.max,
                vigente = p.estado == "active" && p.exp > now && p.used < p.max, exp = p.exp, estado = p.estado,
            )
        }
        ancho = max(ancho, marcoW + 2 * MARGEN)
        val alto = (marcos.lastOrNull()?.let { it.y + it.h } ?: abajo) + MARGEN

        return Mapa(
            columnas = columnas, nodos = nodos, marcos = marcos, aristas = aristas,
            cabeza = cabeza, ancho = ancho, alto = alto, gap = GAP,
            inicial = nodos.firstOrNull { it.tipo == "sesion" && it.necesita }?.key,
            conteo = MapaConteo(
                sesiones = conCosas.sumOf { it.second.size },
                servidores = servidores.count { !it.archivado },
                enCurso = lotes.count { it.enCurso },
            ),
            plegados = plegados,
            encargos = encargos,
        )
    }

    /** De [o] a [d] por el canal vertical [cx]: sale por el lado de [o] que mira al canal y llega al de [d]. */
    private fun ruta(o: MapaNodo, d: MapaNodo, cx: Int): List<Pair<Int, Int>> {
        val sale = if (cx >= o.x + o.w) o.x + o.w else o.x
        val llega = if (d.x >= cx) d.x else d.x + d.w
        return listOf(sale to o.cy, cx to o.cy, cx to d.cy, llega to d.cy)
    }

    private fun respondio(estado: String) = estado == "answered" || estado == "done"

    /** Cómo se dice el estado de un encargo, con su tono. */
    fun estado(estado: String): Pair<String, String?> = when (estado) {
        "sent" -> "enviado" to null
        "working" -> "trabajando" to "trabajando"
        "permission" -> "pide permiso" to "permiso"
        "answered", "done" -> "respondió" to "fin"
        "failed", "rejected" -> "no lo tomó" to "fin"
        else -> estado to null
    }

    /** El texto del nodo «+ N»: plegado o abierto. */
    fun masTexto(n: Int, abierta: Boolean): String =
        if (abierta) "ocultar ${plural(n, "sesión", "sesiones")} ▴" else "+ $n ▸"

    fun masAyuda(columnName: String): String =
        "En $columnName hay más sesiones de las que entran. Entrá para verlas todas; de nuevo, para plegarlas."

    /** Las cuentas que no entran en la cabecera. */
    fun mas(n: Int): String = "+" + plural(n, "cuenta más", "cuentas más")

    /** La etiqueta corta de un nodo pastilla (subagente). */
    fun pastilla(n: MapaNodo): String = n.label ?: n.titulo ?: ""

    /** La línea de estado de una sesión del mapa. */
    fun linea(n: MapaNodo): String = n.linea?.texto ?: n.fantasma ?: ""

    fun cuenta(c: MapaCuenta): MapaCuentaFila {
        val q = c.cuota ?: return MapaCuentaFila(c.nombre, "sin cuota", "sin-cuota", null, "${c.nombre}: sin cuota")
        val cifra = "${q.pct} %" + (q.ventana?.let { " · $it" } ?: "")
        val usa = "${c.nombre}: usó ${q.pct} %" + (q.ventana?.let { " de $it" } ?: "")
        return when {
            q.agotado -> MapaCuentaFila(c.nombre, "agotada", "agotada", q.pct, "${c.nombre}: cuota agotada")
            q.stale -> MapaCuentaFila(c.nombre, cifra, "vieja", q.pct, "$usa, cifra vieja")
            else -> MapaCuentaFila(c.nombre, cifra, null, q.pct, usa)
        }
    }

    /**
     * El detalle de la caja [key]; null para «+ N» o una clave que no está. [tz] da el desfase
     * local (ms) en un instante en segundos; sin él las horas quedan en las filas, no en el texto.
     */
    fun detalle(m: Mapa, key: String, tz: ((Long) -> Int?)?): MapaDetalle? {
        m.columnas.firstOrNull { it.key == key }?.let { c ->
            return MapaDetalle(
                key, "Servidor", c.name,
                if (c.offline) "sin conexión" else plural(c.n, "sesión abierta", "sesiones abiertas"), null,
                filas = c.cuentas.map { cuenta(it) }.map { f ->
                    MapaFila(f.nombre, f.cuota, tono = when (f.tono) { "agotada" -> "permiso"; "vieja" -> "fin"; else -> null })
                },
            )
        }
        m.marcos.firstOrNull { it.key == key }?.let { x ->
            val origen = m.nodos.firstOrNull { it.key == x.de }?.label ?: "una sesión"
            val sub = if (x.vigente) "vigente" + (hhmm(x.exp, tz)?.let { " hasta las $it" } ?: "")
                else when (x.estado) { "revoked" -> "cortado"; "expired" -> "venció"; else -> "sin cupo" }
            return MapaDetalle(
                key, "Permiso firmado", "De $origen", sub, if (x.vigente) null else "fin",
                filas = listOf(
                    MapaFila("Destinos", "${x.destinos}"),
                    MapaFila("Pedidos", "${x.used} de ${x.max}"),
                    MapaFila("Vence", hora = x.exp),
                ),
                acciones = listOf(MapaAccion("parar", "Parar todo", "peligro", habilitada = x.vigente)),
            )
        }
        val n = m.nodos.firstOrNull { it.key == key } ?: return null
        fun quien(k: String) = m.nodos.firstOrNull { it.key == "s:$k" }
        fun respuesta(e: MapaEncargo): MapaRespuesta {
            val d = quien(e.a)
            val (txt, tono) = estado(e.estado)
            return MapaRespuesta(d?.key ?: "s:${e.a}", d?.label ?: e.a.substringBefore('|'), txt, tono)
        }
        return when (n.tipo) {
            "sesion" -> {
                val s = n.sesion
                val col = m.columnas.firstOrNull { it.agentId == n.agentId }?.name
                MapaDetalle(
                    key, "Sesión", n.titulo ?: n.label.orEmpty(), n.linea?.texto ?: n.fantasma.orEmpty(), n.linea?.tono,
                    filas = listOfNotNull(
                        col?.let { MapaFila("Servidor", it) },
                        n.agent?.let { MapaFila("Agente", it) },
                        s?.desde?.let { MapaFila("Desde", hora = it) },
                        s?.costo?.let { MapaFila("Gasto", plata = it) },
                        n.fantasma?.let { MapaFila("Estado", it, tono = "fin") },
                    ),
                    respuestas = m.encargos.filter { "s:${it.de}" == key }.map { respuesta(it) },
                    acciones = listOfNotNull(
                        if (n.necesita) MapaAccion("responder", "Responder", "primario", s?.motivo == null, s?.motivo) else null,
                        MapaAccion("abrir", "Abrir la sesión", if (n.necesita) "secundario" else "primario", n.fantasma == null),
                    ),
                )
            }
            "lote" -> {
                val l = n.lote ?: return null
                MapaDetalle(
                    key, "Reparto", l.titulo.ifEmpty { "sin título" }, "${n.k} de ${n.n} respondieron",
                    if (l.enCurso) null else "fin",
                    filas = listOfNotNull(
                        MapaFila("Pidió", quien(l.de)?.label ?: l.de.substringBefore('|')),
                        l.enviado?.let { MapaFila("Enviado", hora = it) },
                    ),
                    respuestas = l.destinos.map { respuesta(it) },
                    texto = l.texto,
                    acciones = listOf(
                        MapaAccion("pasar", "Pasar las respuestas", "primario", n.k > 0, lote = l.id),
                        MapaAccion("parar", "Parar todo", "peligro", l.enCurso, lote = l.id),
                    ),
                )
            }
            "subagente" -> MapaDetalle(
                key, "Subagente", n.label.orEmpty(),
                "de " + (m.nodos.firstOrNull { it.key == n.de }?.label ?: "su sesión"), null,
                acciones = listOf(MapaAccion("abrir", "Abrir su sesión", "primario")),
            )
            else -> null
        }
    }

    private fun hhmm(ms: Long, tz: ((Long) -> Int?)?): String? {
        val off = tz?.invoke(ms / 1000) ?: return null
        val min = Math.floorMod((ms + off) / 60_000, 24 * 60L)
        return "%02d:%02d".format(min / 60, min % 60)
    }
}
