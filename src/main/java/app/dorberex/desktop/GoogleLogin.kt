/*
 * Runs Google sign-in for the desktop app and keeps the resulting session. signIn opens the
 * browser at Google's authorization endpoint with a PKCE challenge, a state and a nonce, catches
 * the redirect on a temporary loopback HTTP server, then posts the code and verifier to the token
 * endpoint. refresh posts a stored refresh token to the same endpoint. Both responses pass through
 * tokens, which pulls the id_token, email and expiry into GoogleTokens. config picks the client
 * credentials, while saved and save keep the session as JSON under a single key in Secrets.store.
 */
package app.dorberex.desktop

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.b64u
import app.dorberex.protocol.unb64u

import com.sun.net.httpserver.HttpServer

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters

import java.awt.Desktop
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Login con Google para el desktop (OAuth 2 de app de escritorio: loopback +
 * PKCE): abre el navegador, el código se recibe en 127.0.0.1 y se intercambia
 * por un `id_token`.
 */
object GoogleLogin {
    /**
     * ignoreUnknownKeys lets config files and stored sessions carry extra fields without the
     * decode failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Configuración del cliente OAuth: variables de entorno, `google.json` en el
     * directorio de datos o el `google.json` incluido en la app, en ese orden.
     */
    fun config(): GoogleConfig? {
        // A client id in the environment wins outright, and a missing secret becomes an empty
        // string, which later leaves client_secret out of token requests.
        System.getenv("DORBEREX_GOOGLE_CLIENT_ID")?.let {
            return GoogleConfig(it, System.getenv("DORBEREX_GOOGLE_CLIENT_SECRET") ?: "")
        }
        val file = File(Store.dir, "google.json")
        if (file.exists()) {
            // A malformed file in the data directory decodes to null and lookup falls through to
            // the bundled resource instead of failing.
            runCatching { json.decodeFromString(GoogleConfig.serializer(), file.readText()) }
                .getOrNull()?.let { return it }
        }
        // With no bundled resource, and no earlier source found, the result is null.
        val bundled = GoogleLogin::class.java.getResourceAsStream("/google.json")
            ?.use { it.readBytes().decodeToString() }
            ?: return null
        return runCatching { json.decodeFromString(GoogleConfig.serializer(), bundled) }.getOrNull()
    }

    /**
     * Stored JSON that no longer decodes is treated as if no session were saved.
     */
    fun saved(): GoogleSession? = Secrets.store.get("google-session")?.let {
        runCatching { json.decodeFromString(GoogleSession.serializer(), it) }.getOrNull()
    }

    /**
     * Passing null removes the stored session rather than storing an empty value.
     */
    fun save(s: GoogleSession?) {
        if (s == null) Secrets.store.delete("google-session")
        else Secrets.store.set("google-session", json.encodeToString(GoogleSession.serializer(), s))
    }

    /** `SHA-256("dorberex-login|" + llavePúblicaFirmaB64)`. */
    fun nonceFor(signPublic: ByteArray): String =
        b64u(Crypto.sha256("dorberex-login|${b64u(signPublic)}".encodeToByteArray()))

    /**
     * Form-style encoding, so spaces become '+'; used only for query-string values.
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    /** Abre el navegador, espera el código en 127.0.0.1 e intercambia por tokens. */
    suspend fun signIn(http: HttpClient, cfg: GoogleConfig, nonce: String): GoogleTokens {
        // The challenge is the SHA-256 of the verifier's encoded text and is sent with S256, so
        // only this call's verifier is accepted at the code exchange.
        val verifier = b64u(Crypto.randomBytes(32))
        val challenge = b64u(Crypto.sha256(verifier.encodeToByteArray()))
        // The random state ties the redirect to this attempt.
        val state = b64u(Crypto.randomBytes(16))
        val result = CompletableDeferred<Map<String, String?>>()
        // Port 0 lets the OS pick a free port, and the redirect URI is built from the port
        // actually bound.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }
            // ok only chooses the page text; the binding check happens after the await.
            val ok = q["state"] == state && q["code"] != null
            // El error viene de la URL: se escapa antes de ponerlo en el HTML
            val error = (q["error"] ?: "respuesta inválida")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;")
            val body = ("<!doctype html><meta charset=utf-8><title>Dorberex</title>" +
                "<body style='font:16px system-ui;padding:40px'>" +
                (if (ok) "Listo: ya podés volver a Dorberex." else "No se pudo iniciar sesión: $error") +
                "</body>").encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            // Requests without state, such as a favicon fetch, get a page but do not complete the
            // result; once it has completed, further complete calls have no effect.
            if (q.containsKey("state")) result.complete(q)
        }
        server.start()
        try {
            // The token request must send this exact same redirect_uri.
            val redirect = "http://127.0.0.1:${server.address.port}"
            val url = "https://accounts.google.com/o/oauth2/v2/auth?client_id=${enc(cfg.clientId)}" +
                "&redirect_uri=${enc(redirect)}&response_type=code&scope=${enc("openid email profile")}" +
                "&code_challenge=$challenge&code_challenge_method=S256&state=$state&nonce=${enc(nonce)}" +
                "&access_type=offline&prompt=${enc("consent select_account")}"
            Desktop.getDesktop().browse(URI(url))
            // 300_000 ms is five minutes; on timeout the exception propagates and finally still
            // stops the server.
            val q = withTimeout(300_000) { result.await() }
            if (q["state"] != state) throw Exception("respuesta de otro login")
            // Google's error parameter, when present, becomes the exception message.
            val code = q["code"] ?: throw Exception(q["error"] ?: "Google no devolvió el código")
            val r = http.submitForm(
                url = "https://oauth2.googleapis.com/token",
                formParameters = parameters {
                    append("code", code)
                    append("client_id", cfg.clientId)
                    if (cfg.clientSecret.isNotEmpty()) append("client_secret", cfg.clientSecret)
                    append("redirect_uri", redirect)
                    append("grant_type", "authorization_code")
                    append("code_verifier", verifier)
                }
            )
            // keepRefresh is null here, so a refresh token exists only if Google returned one,
            // which access_type=offline with prompt=consent asks for.
            return tokens(r.bodyAsText(), keepRefresh = null)
        } finally {
            server.stop(0)
        }
    }

    /** Renueva el id_token con el refresh_token guardado. */
    suspend fun refresh(http: HttpClient, cfg: GoogleConfig, refreshToken: String): GoogleTokens {
        val r = http.submitForm(
            url = "https://oauth2.googleapis.com/token",
            formParameters = parameters {
                append("client_id", cfg.clientId)
                if (cfg.clientSecret.isNotEmpty()) append("client_secret", cfg.clientSecret)
                append("refresh_token", refreshToken)
                append("grant_type", "refresh_token")
            }
        )
        // Refresh responses may omit refresh_token, so the token passed in is kept.
        return tokens(r.bodyAsText(), keepRefresh = refreshToken)
    }

    /** Claim del payload del id_token (sin verificar la firma). */
    fun claim(idToken: String, key: String): String? = runCatching {
        // Decodes the second dot-separated segment; any failure, such as fewer than two segments
        // or a non-object payload, yields null.
        json.parseToJsonElement(unb64u(idToken.split('.')[1]).decodeToString())
            .jsonObject[key]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    private fun tokens(body: String, keepRefresh: String?): GoogleTokens {
        // A body that is not a JSON object throws here.
        val o = json.parseToJsonElement(body).jsonObject
        val idToken = o["id_token"]?.jsonPrimitive?.contentOrNull ?: throw Exception(
            o["error_description"]?.jsonPrimitive?.contentOrNull
                ?: o["error"]?.jsonPrimitive?.contentOrNull
                ?: "Google no devolvió el ID token"
        )
        // Unlike claim, a malformed id_token throws to the caller.
        val payload = json.parseToJsonElement(unb64u(idToken.split('.')[1]).decodeToString()).jsonObject
        val email = payload["email"]?.jsonPrimitive?.contentOrNull ?: "?"
        // exp is in seconds and becomes milliseconds, so 1000 becomes 1000000; if it is absent,
        // expiry is now plus 50 minutes (3,000,000 ms).
        val exp = payload["exp"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()?.times(1000)
            ?: (System.currentTimeMillis() + 50 * 60 * 1000)
        return GoogleTokens(
            idToken = idToken,
            refreshToken = o["refresh_token"]?.jsonPrimitive?.contentOrNull ?: keepRefresh,
            email = email,
            expiresAt = exp
        )
    }
}
