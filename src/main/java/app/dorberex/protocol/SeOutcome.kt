package app.dorberex.protocol

/**
 * Resultado de un gesto Touch ID con el Secure Enclave; la UI decide qué mostrar según el caso.
 */
sealed interface SeOutcome {
    /**
     * Autorizado: [until] marca hasta cuándo quedó elevado; [registered] indica si en este toque
     * se registró el dispositivo.
     */
    data class Unlocked(val until: Long, val registered: Boolean) : SeOutcome

    /**
     * Unlike Unavailable, this carries no SeSupport reason.
     */
    data object Unsupported : SeOutcome
    data object Canceled : SeOutcome
    /**
     * The message is always set; the code defaults to null.
     */
    data class Failed(val message: String, val code: String? = null) : SeOutcome

    /**
     * El Secure Enclave no está disponible en este Mac; [support] dice por qué.
     */
    data class Unavailable(val support: SeSupport) : SeOutcome
}
