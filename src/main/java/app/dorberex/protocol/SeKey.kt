package app.dorberex.protocol

/**
 * Llave del dispositivo en el Secure Enclave.
 *
 * @param publicKey llave pública, en texto.
 * @param blob      blob opaco que referencia la llave; se persiste junto con la pública.
 */
class SeKey(val publicKey: String, val blob: String) {
    /**
     * Shows only the first 12 characters of the public key, never the blob.
     */
    override fun toString() = "SeKey(${publicKey.take(12)}…)"
}
