package app.dorberex.desktop

import app.dorberex.protocol.SeKey
import app.dorberex.protocol.SeKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * [SeKeys] backed by a [SecretStore]: the Secure Enclave key's public key and
 * opaque blob, stored as one JSON entry. Best-effort by design: a corrupt or
 * unreadable entry simply reads as "no key registered". A different store can
 * be supplied through the constructor.
 */
class SeKeyStore(
    private val store: () -> SecretStore = { Secrets.store },
) : SeKeys {

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun load(): SeKey? = withContext(Dispatchers.IO) {
        loadNow()
    }

    override suspend fun save(k: SeKey) {
        withContext(Dispatchers.IO) {
            // store() is invoked on each operation, so the default lazy store is first resolved
            // inside the IO context.
            store().set(NAME, buildJsonObject {
                put("publicKey", k.publicKey); put("blob", k.blob)
            }.toString())
        }
    }

    override suspend fun delete() {
        withContext(Dispatchers.IO) { store().delete(NAME) }
    }

    /** Synchronous read. Null = no key registered / store unreadable. */
    fun loadNow(): SeKey? = runCatching {
        // runCatching is inline, so this returns null from loadNow itself when no entry exists.
        val text = store().get(NAME) ?: return null
        val o = json.parseToJsonElement(text).jsonObject
        // A missing field fails `!!` and a non-primitive field fails jsonPrimitive; runCatching
        // turns either, like a store or parse error, into null.
        SeKey(o["publicKey"]!!.jsonPrimitive.content, o["blob"]!!.jsonPrimitive.content)
    }.getOrNull()

    companion object {
        /** Store entry name. */
        const val NAME = "touchid-key"
    }
}
