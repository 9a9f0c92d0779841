package app.dorberex.desktop

import app.dorberex.protocol.SeOutcome
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Vista de estado Touch-ID de la Mac para la UI.
 *
 * Se arma de dos fuentes:
 *  - del listado (`fromStatus`): qué llave hay registrada en el servidor.
 *  - del resultado de un `se unlock` (`from`) contra el servidor seleccionado.
 */
data class TouchInfo(
    val kind: TouchKind = TouchKind.Unknown,
    /** Solo para Failed: mensaje del servidor. */
    val detail: String? = null,
) {
    companion object {
        /**
         * Desde una entrada del listado. No manda nada al servidor: solo
         * compara la llave registrada contra la publicKey local.
         */
        fun fromStatus(st: JsonObject, myPublicKey: String?): TouchInfo {
            // A missing or non-array "types" and non-string elements are ignored. An absent list
            // counts as empty, so the result is Unsupported.
            val types = (st["types"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
            // Sin "se" en types el servidor no admite Touch ID.
            if ("se" !in types) return TouchInfo(TouchKind.Unsupported)

            val keyType = (st["keyType"] as? JsonPrimitive)?.contentOrNull
            val registeredKey = (st["sePublicKey"] as? JsonPrimitive)?.contentOrNull
            return when {
                // A missing keyType counts as not registered, whatever sePublicKey holds.
                keyType == null -> TouchInfo(TouchKind.NotRegistered)
                // Active needs a local key equal to the registered one. With a null myPublicKey, a
                // different key, or a non-"se" keyType, the result is Replace.
                keyType == "se" && myPublicKey != null && registeredKey == myPublicKey ->
                    TouchInfo(TouchKind.Active)
                else -> TouchInfo(TouchKind.Replace)
            }
        }

        /** Desde el resultado de un `se unlock` contra el servidor seleccionado. */
        fun from(o: SeOutcome): TouchInfo = when (o) {
            is SeOutcome.Unlocked -> TouchInfo(TouchKind.Active)
            // This `when` has no else, so a new SeOutcome case must be mapped here.
            SeOutcome.Unsupported -> TouchInfo(TouchKind.Unsupported)
            SeOutcome.Canceled -> TouchInfo(TouchKind.Canceled)
            is SeOutcome.Failed -> if (o.code == "needs-uv") {
                TouchInfo(TouchKind.Replace)
            } else {
                TouchInfo(TouchKind.Failed, detail = o.message)
            }
            // no-disponible no dice nada del slot seleccionado: ni afirma ni niega.
            is SeOutcome.Unavailable -> TouchInfo(TouchKind.Unknown)
        }
    }
}
