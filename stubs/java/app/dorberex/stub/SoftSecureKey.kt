/*
 * STAND-IN (stubs/): the Secure Enclave with Touch ID, a device that only a Mac has. A software
 * P-256 key from the JDK, kept in a file (its path is the key's blob), signs as the enclave does
 * (DER ECDSA over SHA-256; public key as the X9.63 point), with no fingerprint asked. The app uses
 * it only with -Ddorberex.se=stand-in (AppState.seBridge); without it, NativeSecureKey stays.
 * [softSecureKey] also enrols the key in the app's key store, as a first Touch ID unlock would.
 */
package app.dorberex.stub

import app.dorberex.desktop.Store
import app.dorberex.protocol.SeBridge
import app.dorberex.protocol.SeException
import app.dorberex.protocol.SeKey
import app.dorberex.protocol.SeKeys
import app.dorberex.protocol.SeSupport
import app.dorberex.protocol.b64u
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import kotlinx.coroutines.runBlocking

object SoftSecureKey : SeBridge {
    override fun support() = SeSupport.Ready

    override suspend fun create(): SeKey {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val file = File(Store.dir, "se-stand-in-${System.currentTimeMillis()}.key")
        file.writeBytes(kp.private.encoded)
        val w = (kp.public as ECPublicKey).w
        fun b32(v: java.math.BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        return SeKey(b64u(byteArrayOf(4) + b32(w.affineX) + b32(w.affineY)), file.path)
    }

    override suspend fun sign(blob: String, messages: List<ByteArray>, reason: String): List<String> {
        val file = File(blob)
        if (!file.isFile) throw SeException("la llave ya no existe", invalidKey = true)
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(file.readBytes()))
        return messages.map { m -> b64u(Signature.getInstance("SHA256withECDSA").run { initSign(key); update(m); sign() }) }
    }
}

/** The stand-in bridge, its key enrolled in [keys] if they hold none (or one whose file is gone). */
fun softSecureKey(keys: SeKeys): SeBridge = SoftSecureKey.also {
    runBlocking { if (keys.load()?.blob?.let { File(it).isFile } != true) keys.save(it.create()) }
}
