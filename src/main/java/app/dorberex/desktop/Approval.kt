package app.dorberex.desktop

/**
 * One pending approval. kind defaults to "code" and note is optional.
 */
data class Approval(
    val reqId: String,
    val code: String,
    val exp: Long,
    val note: String? = null,
    val kind: String = "code",
    /** "denied" cuando se rechazó desde el teléfono; null mientras espera. */
    val status: String? = null,
    val reason: String? = null,
)
