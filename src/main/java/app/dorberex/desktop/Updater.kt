package app.dorberex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import kotlin.jvm.Volatile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Actualiza la app sola: el cliente baja el zip que indica el manifiesto, verifica tamaño, sha256,
 * firma (equipo [TEAM], Developer ID), Gatekeeper y la versión del .app, y lo deja listo en [ready].
 * En Linux solo avisa en [available] que hay una versión nueva.
 *
 * El reemplazo son dos mv: el script corre desacoplado (`nohup sh`), espera a que este
 * proceso muera, hace `old → backup; new → old; borrar backup` y, si el segundo mv falla,
 * restaura el backup a su lugar.
 */
object Updater {
    val MANIFEST = System.getProperty("dorberex.manifest") ?:
        "https://downloads.example/desktop/latest.json"

    const val TEAM = "YOURTEAMID"
    val version = System.getProperty("dorberex.version") ?: "dev"

    /** El bundle .app que estamos corriendo, o null si no hay. Se busca subiendo desde la ruta
     * que jpackage nos dio (`jpackage.app-path`). */
    val bundle: File? = System.getProperty("jpackage.app-path")?.let { path ->
        generateSequence(File(path).absoluteFile) { it.parentFile }.find { it.name.endsWith(".app") }
    }

    /** Por qué no puedo instalar desde acá, o null si sí. En Linux, si hay una versión nueva,
     * lo dice. */
    fun blocked(): String? = when {
        // Linux cases are decided before the macOS check.
        linux && (version == "dev" || System.getProperty("jpackage.app-path") == null) -> "corre sin empaquetar"
        linux -> available?.let { "hay una versión nueva: ${it.version}" }
        !mac -> "solo en macOS"
        version == "dev" || bundle == null -> "corre sin empaquetar"
        // Under /Volumes the bundle sits on the mounted .dmg.
        bundle.path.startsWith("/Volumes/") -> "abierta desde el .dmg: arrastrala a Aplicaciones"
        // Both mv steps rename inside this directory, so it must be writable.
        !bundle.parentFile.canWrite() -> "no puedo escribir en ${bundle.parentFile.path}"
        else -> null
    }

    /** Compara versiones "a.b.c" por componente: true si [a] es más nueva que [b]. */
    fun newer(a: String, b: String): Boolean {
        // Non-numeric parts count as 0, and so do missing ones. "1.10" vs "1.9" compares 10 > 9,
        // so it is newer. "1.2" vs "1.2.0" is equal, so it returns false.
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = (x.getOrElse(i) { 0 }) - (y.getOrElse(i) { 0 })
            if (d != 0) return d > 0
        }
        return false
    }

    data class Ready(val version: String, val app: File)

    /** Chequea el manifiesto y, si hay una versión más nueva, la baja a un staging verificado
     * (`ditto`, tamaño, sha256, firma). null = no hay nada nuevo que aplicar. En Linux solo
     * actualiza [available]. */
    fun check(): Ready? {
        if (linux) {
            checkLinux()
            return null
        }
        // No chequear en absoluto desde un bundle que no podemos gobernar.
        if (blocked() != null) return null
        /**
         * A staged build is reused without going back to the network until apply consumes it.
         */
        ready?.let { return it }

        val manifest = get(MANIFEST) ?: return null
        val m = Json.parseToJsonElement(manifest).jsonObject
        val candidate = m["version"]?.jsonPrimitive?.contentOrNull ?: return null
        if (!newer(candidate, version)) return null
        val entry = (m["mac"] as? JsonObject)?.get(arch)?.jsonObject ?: return null
        val url = entry["url"]?.jsonPrimitive?.contentOrNull ?: return null
        val expectedSha = entry["sha256"]?.jsonPrimitive?.contentOrNull ?: return null
        /**
         * Size is optional, but the sha256 is required (its absence returns null above).
         */
        val expectedSize = entry["size"]?.jsonPrimitive?.longOrNull

        // Staging nuevo cada vez: se borra lo que haya quedado de antes.
        dir.listFiles()?.forEach { it.deleteRecursively() }
        val zip = File(dir, "Dorberex-$candidate.zip")
        val got = http.send(
            HttpRequest.newBuilder(URI(url)).timeout(Duration.ofMinutes(20)).build(),
            HttpResponse.BodyHandlers.ofFile(zip.toPath()),
        )
        /**
         * check throws, and the partial zip stays in dir until the next wipe.
         */
        check(got.statusCode() == 200) { "bajando $candidate: HTTP ${got.statusCode()}" }
        // Estos chequeos atajan una descarga corrupta o distinta a la del manifiesto.
        expectedSize?.let { check(zip.length() == it) { "tamaño distinto al del manifiesto" } }
        /**
         * The comparison is an exact string match against lowercase hex, so an uppercase hash in
         * the manifest fails it.
         */
        check(sha256(zip) == expectedSha) { "sha256 distinto al del manifiesto" }

        val staging = File(dir, "app-$candidate").apply { mkdirs() }
        run("/usr/bin/ditto", "-x", "-k", zip.path, staging.path)
        /**
         * The zip is deleted only after ditto succeeds, because run throws on a non-zero exit.
         */
        zip.delete()
        val app = staging.listFiles()?.firstOrNull { it.name.endsWith(".app") } ?: error("el zip no trae un .app")
        verify(app, candidate)

        return Ready(candidate, app).also { ready = it }
    }

    /** Verifica el .app bajado paso a paso, para decir qué falló: firma, equipo, Developer ID,
     * Gatekeeper y que la versión del Info.plist sea la del manifiesto. */
    private fun verify(app: File, version: String) {
        run("/usr/bin/codesign", "--verify", "--deep", "--strict", app.path)
        val dv = run("/usr/bin/codesign", "-dv", "--verbose=2", app.path)
        // Only an exact line match after trimming counts.
        check(dv.lines().any { it.trim() == "TeamIdentifier=$TEAM" }) { "no está firmada por el equipo $TEAM" }
        check(dv.lines().any {
            it.trim().startsWith("Authority=Developer ID Application:")
        }) { "no está firmada con Developer ID" }
        // Gatekeeper tiene que aceptarla.
        run("/usr/sbin/spctl", "--assess", "--type", "execute", app.path)
        val staged = run("/usr/libexec/PlistBuddy", "-c", "Print :CFBundleShortVersionString", File(app, "Contents/Info.plist").path).trim()
        // This must be equal as a string, not just newer, so "1.2" and "1.2.0" differ here.
        check(staged == version) { "el .app dice versión $staged, el manifiesto $version" }
    }

    /** Reemplaza el bundle por [ready] cuando este proceso termine y, si [relaunch], abre el nuevo
     * (con [background], sin foco: `open -g`). */
    fun apply(relaunch: Boolean, background: Boolean = false) {
        val r = ready ?: return
        val old = bundle ?: return
        val script = File(dir, "apply.sh")
        // kill -0 polls until this pid is gone, so the bundle is never replaced while it runs. Any
        // leftover backup is removed first. If the first mv fails, nothing has moved. If the
        // second fails, the backup goes back only when the old path is empty.
        script.writeText("""
            #!/bin/sh
            pid=${'$'}1; old=${'$'}2; new=${'$'}3; relaunch=${'$'}4
            while kill -0 "${'$'}pid" 2>/dev/null; do sleep 0.2; done
            bak="${'$'}old.dorberex-old"
            rm -rf "${'$'}bak"
            if mv "${'$'}old" "${'$'}bak" && mv "${'$'}new" "${'$'}old"; then
              rm -rf "${'$'}bak"
            elif [ -d "${'$'}bak" ] && [ ! -d "${'$'}old" ]; then
              mv "${'$'}bak" "${'$'}old"
            fi
            [ "${'$'}relaunch" = 1 ] && open "${'$'}old"
            [ "${'$'}relaunch" = bg ] && open -g "${'$'}old"
            exit 0
            """.trimIndent() + "\n")
        // The script runs under nohup so it survives this process exiting. Arguments are pid, old
        // bundle, new bundle and relaunch mode: "0" means no relaunch, "1" means open, "bg" means
        // open -g.
        ProcessBuilder("/usr/bin/nohup", "/bin/sh", script.path,
            ProcessHandle.current().pid().toString(), old.path, r.app.path, if (!relaunch) "0" else if (background) "bg" else "1")
            .redirectErrorStream(true).redirectOutput(File(dir, "apply.log")).start()
    }

    // ── chico ──────────────────────────────────────────────────────────────────────────────────

    /** Baja el manifiesto sin caché. null si no está publicado (404/403). */
    private fun get(url: String): String? {
        val r = http.send(
            HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30))
                .header("Cache-Control", "no-cache").build(), HttpResponse.BodyHandlers.ofString())
        return when (r.statusCode()) {
            200 -> r.body()
            // 404/403 mean not published. Any other status throws.
            404, 403 -> null
            else -> error("manifiesto: HTTP ${r.statusCode()}")
        }
    }

    /** sha256 del archivo, en hex minúscula. */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { s ->
            val buf = ByteArray(65536)
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte yields two hex digits, so the result is 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Corre el comando y devuelve su salida; si sale con error, falla con la última línea. */
    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output is read fully before waitFor, so a full pipe cannot stall the child.
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) {
            // Stderr is merged, so the last output line usually carries the tool's complaint.
            error("${cmd[0].substringAfterLast('/')}: ${out.trim().lines().lastOrNull() ?: "falló"}")
        }
        return out
    }

    private val dir by lazy { File(System.getProperty("user.home"), "Library/Caches/Dorberex/update").apply { mkdirs() } }
    private val http by lazy {
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15)).build()
    }

    private val mac = System.getProperty("os.name").lowercase().contains("mac")
    private val linux = System.getProperty("os.name").lowercase().contains("linux")

    /**
     * Compose state, so UI reading it recomposes when check sets it.
     */
    var ready by mutableStateOf<Ready?>(null)
    /** En Linux: la versión nueva publicada, si hay. Acá solo se avisa. */
    var available by mutableStateOf<Available?>(null)
    var note by mutableStateOf<String?>(null)
    /**
     * Any architecture other than aarch64/arm64 picks the x64 entry.
     */
    private val arch = when (System.getProperty("os.arch")) {
        "aarch64", "arm64" -> "arm64"
        else -> "x64"
    }

    data class Available(val version: String, val url: String)

    private fun checkLinux() {
        // Sin empaquetar (dev o sin jpackage.app-path) no hay nada que avisar.
        if (version == "dev" || System.getProperty("jpackage.app-path") == null) return
        val manifest = get(MANIFEST) ?: return
        val linuxEntry = Json.parseToJsonElement(manifest).jsonObject["linux"] as? JsonObject ?: return
        val candidate = linuxEntry["version"]?.jsonPrimitive?.contentOrNull ?: return
        val url = (linuxEntry[arch] as? JsonObject)?.get("url")?.jsonPrimitive?.contentOrNull ?: return
        // Solo se aceptan URLs junto al manifiesto.
        if (!url.startsWith("${MANIFEST.substringBeforeLast('/')}/")) return
        /**
         * Clears available when the published version is not newer.
         */
        available = if (newer(candidate, version)) Available(candidate, url) else null
    }

    /** Último input del usuario, en ms. */
    @Volatile
    var lastInput = System.currentTimeMillis()

    @Volatile
    var focused = true

    @Volatile
    var blurredAt = 0L

}
