package app.dorberex.protocol

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.EdECPrivateKey
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** base64url sin relleno: 9 bytes dan 12 caracteres. */
fun b64u(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
@JvmName("b64uOf") fun ByteArray.b64u(): String = b64u(this)
/** Acepta el texto con o sin relleno. */
fun unb64u(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
@JvmName("unb64uOf") fun String.unb64u(): ByteArray = unb64u(this)

/** Primitivas del JDK: X25519, Ed25519, SHA-256, HKDF(HmacSHA256) y ChaCha20-Poly1305. */
object Crypto {
    private val rng = SecureRandom()
    // Cabeceras DER fijas delante de la llave cruda de 32 bytes.
    private val X25519_PUB = hex("302a300506032b656e032100")
    private val X25519_PRIV = hex("302e020100300506032b656e04220420")
    private val ED25519_PUB = hex("302a300506032b6570032100")

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(rng::nextBytes)
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** X25519 entre una privada y una pública crudas. */
    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val kf = KeyFactory.getInstance("X25519")
        return KeyAgreement.getInstance("X25519").run {
            init(kf.generatePrivate(PKCS8EncodedKeySpec(X25519_PRIV + privateKey)))
            doPhase(kf.generatePublic(X509EncodedKeySpec(X25519_PUB + publicKey)), true)
            generateSecret()
        }
    }

    /** HKDF-SHA256 (RFC 5869) de [n] bytes. */
    fun hkdf(salt: ByteArray, ikm: ByteArray, info: String, n: Int): ByteArray {
        val prk = hmac(salt, ikm)
        var t = ByteArray(0)
        val okm = java.io.ByteArrayOutputStream()
        var i = 1
        while (okm.size() < n) { t = hmac(prk, t + info.encodeToByteArray() + i++.toByte()); okm.write(t) }
        return okm.toByteArray().copyOf(n)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    private fun aead(mode: Int, key: ByteArray, counter: Long, data: ByteArray, ad: ByteArray): ByteArray =
        Cipher.getInstance("ChaCha20-Poly1305").run {
            init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(ByteBuffer.allocate(12).putLong(4, counter).array()))
            updateAAD(ad)
            doFinal(data)
        }

    /** ChaCha20-Poly1305; el nonce es el contador del mensaje. */
    fun seal(key: ByteArray, counter: Long, plain: ByteArray, ad: ByteArray = ByteArray(0)) =
        aead(Cipher.ENCRYPT_MODE, key, counter, plain, ad)
    /** Lanza AEADBadTagException si el mensaje no vino de quien tiene la llave. */
    fun open(key: ByteArray, counter: Long, sealed: ByteArray, ad: ByteArray = ByteArray(0)) =
        aead(Cipher.DECRYPT_MODE, key, counter, sealed, ad)

    /** Firma Ed25519 con la semilla cruda. */
    fun sign(seed: ByteArray, message: ByteArray): ByteArray = Signature.getInstance("Ed25519").run {
        initSign(KeyFactory.getInstance("Ed25519").generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed)))
        update(message)
        sign()
    }

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        Signature.getInstance("Ed25519").run {
            initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_PUB + publicKey)))
            update(message)
            verify(signature)
        }
    }.getOrDefault(false)

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/** Par X25519 (la llave "noise"): la pública sale de la privada. */
class KeyPair private constructor(val privateKey: ByteArray, val publicKey: ByteArray) {
    companion object {
        private val BASE = ByteArray(32).also { it[0] = 9 }
        fun fromPrivate(privateKey: ByteArray) = KeyPair(privateKey, Crypto.dh(privateKey, BASE))
        fun generate() = fromPrivate(Crypto.randomBytes(32))
    }
}

/** Identidad del dispositivo: firma Ed25519 (semilla + pública) y la llave del canal cifrado. */
class DeviceKeys(val signSeed: ByteArray, val signPublic: ByteArray, val noise: KeyPair) {
    companion object {
        fun generate(): DeviceKeys {
            val kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            val seed = (kp.private as EdECPrivateKey).bytes.get()
            return DeviceKeys(seed, kp.public.encoded.copyOfRange(12, 44), KeyPair.generate())
        }
    }
}

/** Llaves de transporte de un canal ya acordado, con un contador por sentido: sellar y abrir
 * en el orden del cable. */
class SecureBox internal constructor(private val tx: ByteArray, private val rx: ByteArray) {
    private var txn = 0L
    private var rxn = 0L
    fun seal(plain: ByteArray): ByteArray = Crypto.seal(tx, txn++, plain)
    fun open(sealed: ByteArray): ByteArray = Crypto.open(rx, rxn++, sealed)
}

/**
 * Apretón de manos del canal cifrado de punta a punta, con la forma de Noise IK: el dispositivo
 * conoce la llave estática del servidor; el hub solo pasa los bytes.
 * 1: efímera del dispositivo + su estática, cifrada con DH(e, S).
 * 2: efímera del servidor + etiqueta con las llaves de es, ss, ee, se: solo la arma quien tiene
 *    la privada de S. El primer mensaje del dispositivo prueba a su vez su estática.
 */
object Handshake {
    private fun k1(es: ByteArray, server: ByteArray) = Crypto.hkdf(server, es, "dorberex1 k1", 32)
    private fun keys(dh: ByteArray, transcript: ByteArray) =
        Crypto.hkdf(Crypto.sha256(transcript), dh, "dorberex1", 96).let { k -> List(3) { k.copyOfRange(it * 32, it * 32 + 32) } }

    class Initiator(private val device: KeyPair, private val server: ByteArray) {
        private val e = KeyPair.generate()
        val message: ByteArray = e.publicKey +
            Crypto.seal(k1(Crypto.dh(e.privateKey, server), server), 0, device.publicKey, e.publicKey)

        /** Lanza GeneralSecurityException si quien contesta no tiene la privada de la llave guardada. */
        fun finish(reply: ByteArray): SecureBox {
            val re = reply.copyOf(32)
            val k = keys(Crypto.dh(e.privateKey, server) + Crypto.dh(device.privateKey, server) +
                Crypto.dh(e.privateKey, re) + Crypto.dh(device.privateKey, re), message + re)
            Crypto.open(k[0], 0, reply.copyOfRange(32, reply.size), re)
            return SecureBox(k[1], k[2])
        }
    }

    /** Lado del servidor: devuelve la pública estática del dispositivo, la respuesta y las llaves. */
    fun respond(server: KeyPair, message: ByteArray): Triple<ByteArray, ByteArray, SecureBox> {
        val de = message.copyOf(32)
        val es = Crypto.dh(server.privateKey, de)
        val ds = Crypto.open(k1(es, server.publicKey), 0, message.copyOfRange(32, message.size), de)
        val e = KeyPair.generate()
        val k = keys(es + Crypto.dh(server.privateKey, ds) + Crypto.dh(e.privateKey, de) + Crypto.dh(e.privateKey, ds),
            message + e.publicKey)
        return Triple(ds, e.publicKey + Crypto.seal(k[0], 0, ByteArray(0), e.publicKey), SecureBox(k[2], k[1]))
    }
}

/**
 * Lo que trae el código de pareo de "Agregar servidor": `dorberex1.` + base64url del JSON con
 * lo mismo que guarda SavedServer.
 */
@Serializable
data class PairingCode(
    val hub: String,
    val agentId: String,
    val agentNoisePublic: String,
    val name: String,
    val org: String? = null,
) {
    fun encode(): String = PREFIX + b64u(Json.encodeToString(serializer(), this).encodeToByteArray())

    companion object {
        const val PREFIX = "dorberex1."
        /** Lanza IllegalArgumentException con el motivo, en castellano, si el código no sirve. */
        fun parse(code: String): PairingCode {
            val t = code.trim()
            require(t.startsWith(PREFIX)) { "el código empieza con $PREFIX" }
            val p = runCatching { Json.decodeFromString(serializer(), unb64u(t.removePrefix(PREFIX)).decodeToString()) }
                .getOrElse { throw IllegalArgumentException("código incompleto o mal copiado") }
            require(runCatching { unb64u(p.agentNoisePublic).size == 32 }.getOrDefault(false) &&
                p.hub.substringAfterLast(':').toIntOrNull() != null) { "código incompleto o mal copiado" }
            return p
        }
    }
}
