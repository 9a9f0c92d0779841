package app.dorberex.desktop

import app.dorberex.protocol.SeBridge
import app.dorberex.protocol.SeException
import app.dorberex.protocol.SeKey
import app.dorberex.protocol.SeSupport
import app.dorberex.protocol.b64u
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Puente al binario nativo `libDorberexSecureKey.dylib` (Secure Enclave + Touch ID).
 *
 * Si el dylib no está disponible (no Mac, o sin Secure Enclave), [support] lo dice.
 *
 * Todo llega como JSON y se libera con [Lib.dorberex_free].
 */
object NativeSecureKey : SeBridge {

    private val json = Json { ignoreUnknownKeys = true }

    private val isMac = System.getProperty("os.name").lowercase().contains("mac")

    private val lib: Lib? by lazy {
        if (!isMac) return@lazy null
        // Override explícito gana.
        val file = System.getenv("DORBEREX_SE_LIB")?.let { File(it) }
            ?: System.getProperty("compose.application.resources.dir")
                ?.let { File(it, "libDorberexSecureKey.dylib") }
        if (file == null || !file.exists()) return@lazy null
        // A load failure yields null, which support() reports as NoLibrary. String arguments cross
        // to C as UTF-8.
        runCatching { Native.load<Lib>(file.absolutePath, Lib::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8")) }.getOrNull()
    }

    private val supported: SeSupport by lazy {
        when {
            !isMac -> SeSupport.NotMac
            lib == null -> SeSupport.NoLibrary
            else -> {
                // Only a return value of exactly 1 means Ready. A thrown native error is treated
                // the same as no Secure Enclave.
                val available = runCatching { lib?.dorberex_se_available() == 1 }.getOrDefault(false)
                if (available) SeSupport.Ready else SeSupport.NoSecureEnclave
            }
        }
    }

    /** Qué tan usable es el Secure Enclave en esta máquina. */
    override fun support(): SeSupport = supported

    // Crear y firmar bloquean hasta que Touch ID responde, así que corren fuera del hilo de UI.

    /** Crea una llave nueva en el SE. */
    override suspend fun create(): SeKey = withContext(Dispatchers.IO) { createNow() }

    /** Firma cada mensaje (enviado como `b64u`) con la llave del SE identificada por [blob];
     *  devuelve las firmas en orden, una por mensaje. [reason] se pasa al binario nativo. */
    override suspend fun sign(blob: String, messages: List<ByteArray>, reason: String): List<String> =
        withContext(Dispatchers.IO) { signNow(blob, messages, reason) }

    private fun createNow(): SeKey {
        val o = result(lib?.dorberex_se_create())
        val pub = o["publicKey"]?.asStringOrNull()
        val blob = o["blob"]?.asStringOrNull()
        // An empty key or blob is rejected just like a missing one.
        if (pub.isNullOrEmpty() || blob.isNullOrEmpty()) throw SeException("no se pudo crear la llave de Touch ID")
        return SeKey(pub, blob)
    }

    private fun signNow(blob: String, messages: List<ByteArray>, reason: String): List<String> {
        val input = JsonArray(messages.map { JsonPrimitive(b64u(it)) }).toString()
        val o = result(lib?.dorberex_se_sign(blob, input, reason))
        val sigs = o["signatures"]?.jsonArray?.map { it.jsonPrimitive.content }
            ?: throw SeException("Touch ID no devolvió firmas")
        // Signatures are matched to messages by position, so any count mismatch is rejected rather
        // than partly used.
        if (sigs.size != messages.size)
            throw SeException("Touch ID devolvió ${sigs.size} firmas para ${messages.size} servidores")
        return sigs
    }

    // Lee el resultado JSON del C ABI, lo libera y traduce `{"error": …}` a SeException.
    private fun result(p: Pointer?): JsonObject {
        // When the library is missing, p is also null, so nothing needs freeing.
        val l = lib ?: throw SeException("Touch ID no está disponible")
        // The native string is freed in finally, so it is released even when it is null or cannot
        // be read. The text is copied into a Kotlin String first, so it stays usable after the
        // free.
        val text = try {
            p?.getString(0, "UTF-8") ?: throw SeException("Touch ID no respondió")
        } finally {
            l.dorberex_free(p)
        }
        val o = json.parseToJsonElement(text).jsonObject
        o["error"]?.asStringOrNull()?.let { err ->
            fun flag(k: String) = o[k]?.asStringOrNull() == "true"
            throw SeException(err, flag("canceled"), flag("invalidKey"))
        }
        return o
    }

    private interface Lib : Library {
        fun dorberex_se_available(): Int
        fun dorberex_se_create(): Pointer?
        fun dorberex_se_sign(blob: String, messages: String, reason: String): Pointer?
        fun dorberex_free(p: Pointer?)
    }

    private fun JsonElement.asStringOrNull() = jsonPrimitive.contentOrNull
}
