package app.dorberex.desktop

import app.dorberex.protocol.OrgException
import app.dorberex.protocol.OrgView
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Vales de alta para instalar el server: qué se muestra en pantalla
 * y si el vale actual se puede reusar. */
internal object InstallTokens {

    const val PENDING = "Pidiendo el token de la organización…"
    const val READY =
        "Vale una vez, durante una hora. El servidor entra solo en la " +
        "organización y aparece acá."
    const val NO_ORG =
        "Sin organización la línea va sin token: después de instalar, " +
        "sumás el servidor con Agregar servidor…"
    const val NOT_ADMIN =
        "Solo un admin de la organización puede pedir una línea con token: " +
        "la línea va sin token."

    /** Quién firmó la primera entrada del historial, o null si no se
     * puede leer. */
    fun owner(v: OrgView): String? = try {
        // An empty history makes first() throw, and a non-object entry fails the cast; the catch
        // turns both into null.
        val genesis = v.history.first()
        val jsonObject = genesis as JsonObject
        // A missing signedBy gives null directly, and a non-primitive value throws
        // ClassCastException, which also ends as null.
        jsonObject["signedBy"]?.let { (it as JsonPrimitive).content }
    } catch (_: Throwable) { null }

    /** Sin organización o sin admin no se pide vale: se anota por qué
     * y la línea va sin token. `null` si hay que pedirlo al hub. */
    fun local(v: OrgView?): InstallToken? = when {
        // These local tokens have a null token and expires 0, so fresh never accepts them. The hub
        // is asked once an org with admin rights is present.
        v == null -> InstallToken(null, null, null, 0L, NO_ORG)
        !v.admin -> InstallToken(v.org, null, null, 0L, NOT_ADMIN)
        else -> null
    }

    /** ¿El vale de [cur] ya sirve, sin gastar otro? Sirve si es de la
     * misma org, tiene token y le quedan más de 60 s. */
    fun fresh(cur: InstallToken?, v: OrgView, now: Long): Boolean =
        cur != null && cur.org == v.org && cur.token != null &&
            cur.expires > now + 60_000

    /** Pidió y no pudo: queda anotado y la línea va sin token. */
    fun failed(org: String, e: Throwable): InstallToken =
        InstallToken(org, null, null, 0L,
            "No se pudo pedir el token (${(e as? OrgException)?.message
                ?: "sin conexión con el hub"}): la línea va sin token.")
}
