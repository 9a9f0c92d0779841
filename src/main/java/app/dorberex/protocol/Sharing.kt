package app.dorberex.protocol

import kotlinx.serialization.Serializable

/**
 * Con quién está compartida una sesión (solo dentro de una organización).
 * [owner] es el id de su dueño (null = mía); [access] el acceso que me dieron: "use" deja
 * actuar, otro valor solo mirar, null ninguno.
 */
@Serializable
data class ShareInfo(val owner: String? = null, val access: String? = null)

/** El grupo de dueño de una sesión, para el chip de filtro. */
enum class ShareGroup { MINE, SHARED, TEAM, NONE }

object Sharing {
    /** Sin datos de compartir no hay grupo; mía si soy el dueño, compartida si me dieron acceso. */
    fun group(me: String?, share: ShareInfo?): ShareGroup = when {
        share == null -> ShareGroup.NONE
        share.owner == null || share.owner == me -> ShareGroup.MINE
        share.access != null -> ShareGroup.SHARED
        else -> ShareGroup.TEAM
    }

    /** Solo se comparte dentro de una organización, y solo lo propio; un lector no comparte. */
    fun canShare(view: OrgView?, share: ShareInfo?): Boolean =
        view != null && view.role != "reader" && (share?.owner == null || share.owner == view.sub)
}

/**
 * Si [me] puede actuar (permitir, responder, interrumpir) sobre una sesión: no si se abrió
 * fuera de tmux; sí si es mía o no está compartida; si es de otro, solo con acceso "use".
 */
fun canAct(control: String?, share: ShareInfo?, me: String?): Boolean = when {
    control == "outside" -> false
    share == null || share.owner == null || share.owner == me -> true
    else -> share.access == "use"
}
