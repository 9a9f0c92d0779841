/*
 * Keeps the desktop app's local state as files in a single per-OS directory, and keeps the device
 * keys in Secrets.store. Each reader returns an empty map, empty list or null when its file is
 * missing or cannot be parsed. Every save other than setFlag goes through writePrivate.
 * writePrivate writes a temporary file in the same directory and then moves it over the target, so
 * a reader sees either the old content or the new content. The directory is resolved and created
 * on first access to dir.
 */
package app.dorberex.desktop

import app.dorberex.protocol.DeviceKeys
import app.dorberex.protocol.KeyPair
import app.dorberex.protocol.ReporteDraft
import app.dorberex.protocol.SetupMarks
import app.dorberex.protocol.b64u
import app.dorberex.protocol.unb64u
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Estado local del escritorio. El directorio respeta XDG en Linux */
object Store {
    /**
     * ignoreUnknownKeys lets files that carry extra fields still decode, and prettyPrint keeps the
     * saved files readable by hand.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    val dir: File by lazy {
        // The dorberex.dir system property overrides the per-OS location.
        val custom = System.getProperty("dorberex.dir")
        // A custom path is used exactly as given, with no app subfolder appended.
        if (custom != null) return@lazy File(custom).apply { mkdirs() }
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").lowercase()
        val base = when {
            os.contains("mac") -> File(home, "Library/Application Support/Dorberex")
            // If APPDATA is unset, the folder is placed directly under the home directory, for
            // example home/Dorberex.
            os.contains("win") -> File(System.getenv("APPDATA") ?: home, "Dorberex")
            else -> File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config", "dorberex-app")
        }
        // The result of mkdirs is not checked, so a directory that cannot be created only shows up
        // later as failed reads or writes.
        base.apply { mkdirs() }
    }

    // Banderas de una vez, por nombre
    fun flag(name: String) = File(dir, "flag-$name").exists()
    /**
     * A failed write is swallowed, so flag(name) keeps returning false afterwards.
     */
    fun setFlag(name: String) { runCatching { File(dir, "flag-$name").writeText("1") } }

    /** Las llaves del dispositivo en el secret store; si no hay, se generan y se guardan. */
    fun keys(): DeviceKeys {
        // Saved keys are stored as JSON with base64url fields. This decode is not wrapped, so a
        // malformed entry throws to the caller instead of triggering regeneration.
        Secrets.store.get("keys")?.let {
            val ks = json.decodeFromString<SavedKeys>(it)
            return DeviceKeys(ks.signSeed.unb64u(), ks.signPublic.unb64u(),
                KeyPair.fromPrivate(ks.noisePrivate.unb64u()))
        }
        // New keys are generated only when nothing is stored under "keys", and they are persisted
        // before being returned.
        val generated = DeviceKeys.generate()
        Secrets.store["keys"] = json.encodeToString(SavedKeys.serializer(), SavedKeys(
            signSeed = generated.signSeed.b64u(),
            signPublic = generated.signPublic.b64u(),
            noisePrivate = generated.noise.privateKey.b64u()))
        return generated
    }

    // No-secreto pero sí escrito de golpe ⇒ temp + ATOMIC_MOVE (no corrompe por un Ctrl-C a medio
    // guardar, ni trunca) con modo 600 ANTES de tener contenido.

    fun servers(): List<SavedServer> {
        val f = File(dir, "servers.json")
        if (!f.exists()) return emptyList()
        return runCatching {
            // A read or parse failure gives the same empty list as a missing file.
            json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(SavedServer.serializer()), f.readText()) }.getOrElse { emptyList() }
    }

    fun saveServers(list: List<SavedServer>) {
        writePrivate(File(dir, "servers.json"),
            json.encodeToString(kotlinx.serialization.builtins.ListSerializer(SavedServer.serializer()), list))
    }

    fun org(): String? {
        val f = File(dir, "org.json")
        if (!f.exists()) return null
        // A file that is not a JSON object, has no "org" key, or holds a JSON null for it gives
        // null.
        return runCatching { json.parseToJsonElement(f.readText()).jsonObject["org"]?.jsonPrimitive?.contentOrNull }.getOrNull()
    }

    fun saveOrg(org: String?) {
        val f = File(dir, "org.json")
        // Passing null deletes the file, so org() returns null afterwards.
        if (org == null) f.delete()
        else writePrivate(f, buildJsonObject { put("org", org) }.toString())
    }

    // SECRETO + modo 600 antes de tener contenido.

    fun inviteSecrets(): Map<String, String> {
        val f = File(dir, "invite-secrets.json")
        if (!f.exists()) return emptyMap()
        return runCatching { json.decodeFromString(kotlinx.serialization.builtins.MapSerializer(
            kotlinx.serialization.serializer<String>(), kotlinx.serialization.serializer<String>()), f.readText()) }.getOrNull() ?: emptyMap()
    }

    fun saveInviteSecret(id: String, secret: String) {
        // This is a read-modify-write. An existing id is overwritten, and if the current file
        // cannot be parsed, the rewritten file holds only this one entry.
        val all = inviteSecrets() + (id to secret)
        writePrivate(File(dir, "invite-secrets.json"),
            json.encodeToString(kotlinx.serialization.builtins.MapSerializer(
                kotlinx.serialization.serializer<String>(), kotlinx.serialization.serializer<String>()), all))
    }

    /** Marcas del asistente de configuración, en disco (setup.json). */
    fun setupMarks(): Map<String, SetupMarks> {
        val f = File(dir, "setup.json")
        if (!f.exists()) return emptyMap()
        return runCatching { json.decodeFromString(kotlinx.serialization.builtins.MapSerializer(
            kotlinx.serialization.serializer<String>(), SetupMarks.serializer()), f.readText()) }.getOrNull() ?: emptyMap()
    }

    /** Devuelve el fallo en vez de lanzarlo. */
    fun saveSetupMarks(all: Map<String, SetupMarks>): Result<Unit> = runCatching {
        // Unlike the other savers, this one returns failures through the Result instead of
        // throwing.
        writePrivate(File(dir, "setup.json"),
            json.encodeToString(kotlinx.serialization.builtins.MapSerializer(
                kotlinx.serialization.serializer<String>(), SetupMarks.serializer()), all))
    }

    /** Borrador del reporte. */
    fun reporteDraft(): ReporteDraft? {
        val f = File(dir, "reporte-borrador.json").takeIf(File::exists) ?: return null
        // A read failure passes null on to ReporteDraft.decode.
        return ReporteDraft.decode(runCatching { f.readText() }.getOrNull())
    }

    fun saveReporteDraft(d: ReporteDraft?): Result<Any> = runCatching {
        val f = File(dir, "reporte-borrador.json")
        // The result type is Any because one branch yields the Boolean from delete and the other
        // yields Unit.
        if (d == null) f.delete() else writePrivate(f, d.encode())
    }

    fun writePrivate(f: File, text: String) {
        // The parent is null only for a path with no directory component, and in that case the
        // working directory is used.
        val dirPath = f.absoluteFile.parentFile?.toPath() ?: java.io.File(".").toPath()
        // A file store that cannot be queried is treated as non-POSIX.
        val supportsPosix = runCatching {
            java.nio.file.Files.getFileStore(dirPath).supportsFileAttributeView("posix")
        }.getOrDefault(false)
        val tmp = if (supportsPosix) {
            // Owner-only permissions are applied when the file is created, so the content never
            // exists with a wider mode. The temp name looks like .servers.json.<random>.tmp.
            java.nio.file.Files.createTempFile(
                dirPath,
                ".${f.name}.",
                ".tmp",
                java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                    java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")
                )
            )
        } else {
            // Windows / volúmenes sin POSIX: temp en el mismo dir.
            java.nio.file.Files.createTempFile(dirPath, ".${f.name}.", ".tmp")
        }
        try {
            java.nio.file.Files.write(tmp, text.toByteArray(Charsets.UTF_8))
            try {
                // Because the temp file sits in the same directory as the target, the rename can
                // be atomic.
                java.nio.file.Files.move(tmp, f.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
                // This fallback still replaces the target, but not atomically.
                java.nio.file.Files.move(tmp, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            // Any failure removes the temp file before the original exception is rethrown.
            runCatching { java.nio.file.Files.deleteIfExists(tmp) }
            throw e
        }
    }
}
