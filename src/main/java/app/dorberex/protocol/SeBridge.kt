package app.dorberex.protocol

/** The bridge to the Secure Enclave. */
interface SeBridge {
    /**
     * Whether this machine and library can use Secure Enclave keys.
     */
    fun support(): SeSupport

    /** Creates the SE key: its public key and the blob to persist it. */
    suspend fun create(): SeKey

    /** One signature per message, in a single call. */
    suspend fun sign(blob: String, messages: List<ByteArray>, reason: String): List<String>
}
