package app.dorberex.desktop

import app.dorberex.protocol.RpcException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Touch ID with the stand-in enclave (-Ddorberex.se=stand-in): one Touch ID unlocks several servers; bad proofs are refused. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TouchIdTest {
    /**
     * Kotlin runs this init before the fields below, so the home folder and the enclave property
     * are set before AppState is built and the servers are paired.
     */
    init { freshHome(); System.setProperty("dorberex.se", "stand-in") }
    private val fx = StandInFixture("demo", "otro")
    private val state = AppState()
    private val demo = fx.pairOnline(state, 0)
    private val otro = fx.pairOnline(state, 1)

    /**
     * Clearing elevatedUntil first makes the wait depend on a fresh unlock, not on a time left
     * over from an earlier step.
     */
    private fun unlock(s: ServerState) {
        s.elevatedUntil = 0L
        onUi { state.requestAccess(s) }
        waitFor(what = "${s.saved.name} desbloqueado") { s.elevatedUntil > System.currentTimeMillis() }
    }

    @Test
    fun firstTouchRegistersThenOneTouchUnlocksBoth() {
        // Both servers have to report NotRegistered through se.status before the first unlock, so
        // that unlock is the one that registers.
        waitFor(what = "se.status") { demo.touch.kind == TouchKind.NotRegistered && otro.touch.kind == TouchKind.NotRegistered }
        unlock(demo)
        unlock(otro)
        assertEquals(TouchKind.Active, otro.touch.kind)
        // Both lapse: unlocking demo takes otro along, with the key each one registered.
        otro.elevatedUntil = 0L
        unlock(demo)
        waitFor(what = "otro también") { otro.elevatedUntil > System.currentTimeMillis() }
        // approval stays null on both servers, showing that neither elevation went through a phone
        // code.
        assertTrue(demo.approval == null && otro.approval == null)
        // The server's own status is read back and checked against this device's enclave public
        // key, and it must come out Active.
        val st = runBlocking { state.rpcFor(otro)!!("se.status", JsonObject(emptyMap())) } as JsonObject
        assertEquals(TouchKind.Active, TouchInfo.fromStatus(st, state.sePublicKey()).kind)
    }

    @Test
    fun wrongSignatureAndReusedChallengeAreRefused() = runBlocking {
        val rpc = state.rpcFor(demo)!!
        val key = state.seKeys.load()!!
        val base = mapOf("deviceId" to JsonPrimitive(state.deviceId), "publicKey" to JsonPrimitive(key.publicKey))
        val nonce = rpc("se.challenge", JsonObject(base)).jsonObject["nonce"]!!.jsonPrimitive.content
        // sig signs the unlock message for the given agent id with the stored key blob, and
        // single() expects exactly one signature back.
        suspend fun sig(agent: String) =
            state.seBridge.sign(key.blob, listOf("dorberex-se-unlock|${state.deviceId}|$agent|$nonce".toByteArray()), "t").single()
        suspend fun send(s: String) = rpc("se.unlock", JsonObject(base + mapOf(
            "nonce" to JsonPrimitive(nonce), "signature" to JsonPrimitive(s), "register" to JsonPrimitive(true))))
        // Signed for another server: refused, and the challenge is spent.
        assertEquals("bad-signature", assertFailsWith<RpcException> { send(sig(otro.saved.agentId)) }.code)
        // The correctly signed retry is refused as stale because the failed attempt already spent
        // the nonce.
        assertEquals("stale", assertFailsWith<RpcException> { send(sig(demo.saved.agentId)) }.code)
    }
}
