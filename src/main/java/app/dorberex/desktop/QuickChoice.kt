package app.dorberex.desktop

import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.QuickCand
import kotlinx.serialization.json.JsonObject

/**
 * Returns a lambda, so quickJson runs per session only when invoked.
 */
internal fun AppState.quickChoice(): (Session) -> JsonObject = { sess -> quickJson(sess) }

/** A quién se le puede encargar algo desde una sesión: la mejor candidata, las listas y las demás. */
data class QuickChoice(val pick: QuickCand?, val listos: List<QuickCand>, val resto: List<QuickCand>)

/** Un encargo rápido que no llegó a salir, para «Reintentar». */
data class QuickUnsent(
    val target: Session, val pedido: String, val limits: EncargoForm, val delimiter: String,
    val recibir: Boolean, val shown: String?,
)
