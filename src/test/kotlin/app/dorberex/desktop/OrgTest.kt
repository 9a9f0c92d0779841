package app.dorberex.desktop

import app.dorberex.protocol.DeviceKeys
import app.dorberex.protocol.DeviceClient
import app.dorberex.protocol.OrgView
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.Team
import app.dorberex.protocol.b64u
import app.dorberex.protocol.text
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The org view, invites, join requests and install token; the Google account linked and signed out: AppState against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OrgTest {
    /**
     * The Google session is saved before the AppState is built, so the state starts out with that
     * email.
     */
    init { freshHome(); GoogleLogin.save(GoogleSession("yo@ejemplo.com", "rt")) }
    private val fx = StandInFixture("demo")
    private val state = AppState()
    private val demo = fx.pairOnline(state)

    /** As the Team window's teamCall: the org call, then the view asked again. */
    private fun teamCall(method: String, params: JsonObject): JsonElement =
        runBlocking(Dispatchers.Main) { state.orgCall(method, params).also { state.refreshOrg() } }

    /**
     * A three-part token made of a header, a payload carrying the email, and a placeholder
     * signature, each base64url-encoded; the tests rely on the email in the payload.
     */
    private fun jwt(email: String) =
        listOf("""{"alg":"RS256"}""", """{"email":"$email"}""", "firma").joinToString(".") { b64u(it.encodeToByteArray()) }

    private fun view(): OrgView {
        waitFor(what = "org view") { state.orgView != null }
        return state.orgView!!
    }

    @Test
    fun viewAfterPairingInviteAndInstallToken() {
        val v = view()
        assertTrue(v.admin)
        assertTrue(state.people.any { it.sub == v.sub })
        assertEquals(listOf(true), state.memberships.map { it.member })
        assertTrue(v.servers.any { it.agentId == demo.saved.agentId })

        val r = teamCall("org.invite", buildJsonObject { put("org", v.org); put("email", "ana@ejemplo.com") }) as JsonObject
        assertNotNull(r.text("secret"))
        assertTrue(state.orgView!!.invites.any { it.email == "ana@ejemplo.com" && it.accepted == null })
        // The invite has not been taken by anyone yet, so it does not count as pending.
        assertEquals(0, Team.pending(state.orgView!!))

        onUi { state.requestInstallToken() }
        waitFor(what = "install token") { state.installToken?.token != null }
        val t = state.installToken!!
        assertEquals(v.sub, t.owner)
        assertTrue(t.expires > System.currentTimeMillis() + 60_000)
        // While a token is held, asking again keeps the same object, as assertSame checks.
        onUi { state.requestInstallToken() }
        assertSame(t, state.installToken)
    }

    @Test
    fun joinRequestDeniedThenInvitedAccountApproved() {
        val v = view()
        // A device with newly generated keys opens the same agent; not being a member, it gets a
        // null view.
        val other = runBlocking {
            DeviceClient(demo.saved.hub, DeviceKeys.generate()).apply { connect() }.open(demo.saved.agentId, demo.saved.agentNoisePublic)
        }
        fun otherView() = (runBlocking { other.call("org.view", JsonObject(emptyMap())) } as JsonObject)["view"]
        assertEquals(JsonNull, otherView())
        // This refresh only serves to bring in the join request that the other device's view call
        // left.
        teamCall("org.view", JsonObject(emptyMap()))
        val ask = state.orgView!!.deviceRequests.single().text("sub")!!
        teamCall("org.answer", buildJsonObject { put("org", v.org); put("kind", "device"); put("who", ask); put("ok", false) })
        assertEquals(0, Team.pending(state.orgView!!))

        val secret = (teamCall("org.invite", buildJsonObject { put("org", v.org); put("email", "bea@ejemplo.com") }) as JsonObject).text("secret")
        runBlocking { other.call("org.signIn", buildJsonObject { put("idToken", jwt("bea@ejemplo.com")) }) }
        teamCall("org.view", JsonObject(emptyMap()))
        // The other device signing in as the invited email makes the invite pending.
        assertEquals(1, Team.pending(state.orgView!!))
        fun answer(secret: String?) = buildJsonObject {
            put("org", v.org); put("kind", "invite"); put("who", "bea@ejemplo.com"); put("ok", true); secret?.let { put("secret", it) }
        }
        // Approving an invite without its secret is refused with an RpcException.
        assertFailsWith<RpcException> { teamCall("org.answer", answer(null)) }
        teamCall("org.answer", answer(secret))
        assertTrue(state.people.any { it.email == "bea@ejemplo.com" })
        assertEquals(0, Team.pending(state.orgView!!))
        assertTrue(otherView() is JsonObject)
    }

    @Test
    fun googleAccountLinksAndSignsOut() {
        val v = view()
        // With no Google client configured, signInFirst only writes the log message and leaves the
        // saved email in place.
        onUi { state.signInFirst() }
        assertEquals("Falta el cliente de Google: DORBEREX_GOOGLE_CLIENT_ID o google.json", state.log)

        assertEquals("yo@ejemplo.com", state.googleEmail)
        teamCall("org.signIn", buildJsonObject { put("idToken", jwt("yo@ejemplo.com")) })
        assertEquals("yo@ejemplo.com", state.people.single { it.sub == v.sub }.email)

        // Signing out clears the email in the state and the saved session on disk.
        onUi { state.signOut() }
        assertNull(state.googleEmail)
        assertNull(GoogleLogin.saved())
    }
}
