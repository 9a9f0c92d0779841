package app.dorberex.desktop

import app.dorberex.protocol.b64u
import app.dorberex.protocol.unb64u

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * SecretStore sobre el Llavero de macOS vía /usr/bin/security.
 *
 * Ojo al quoting: `security -i` tokeniza por espacios, así que VALORES con
 * espacios rompen; por eso el valor viaja base64url.
 */
class MacKeychain(private val service: String = "app.dorberex.desktop") : SecretStore {
    override val kind = "llavero de macOS"

    private fun run(args: List<String>, stdin: String? = null): Pair<Int, String> {
        val p = ProcessBuilder(listOf("/usr/bin/security") + args)
            .redirectErrorStream(false).start()
        // Closing stdin, even with nothing written, gives security EOF; with -i it stops reading
        // commands there.
        p.outputStream.use { if (stdin != null) it.write(stdin.toByteArray()) }
        val out = p.inputStream.bufferedReader().readText()
        // Stderr is drained and discarded so the child never stalls on a full error pipe.
        p.errorStream.readBytes()
        // On timeout, -1 makes get return null and set fail its check.
        if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroy(); return -1 to "" }
        return p.exitValue() to out
    }

    override fun get(name: String): String? {
        val (code, out) = run(listOf("find-generic-password", "-s", service, "-a", name, "-w"))
        if (code != 0) return null
        return runCatching { unb64u(out.trim()).decodeToString() }.getOrNull()
    }

    override fun set(name: String, value: String) {
        val cmd = "add-generic-password -U -s $service -a $name -l \"Dorberex ($name)\"" +
            " -w ${b64u(value.encodeToByteArray())}\n"
        // -U: actualiza si existe
        val ok = run(listOf("-i"), cmd).first  // -i: lee comandos por stdin
        // Reads back the stored value; throws IllegalStateException unless it round-trips.
        check(ok == 0 && get(name) == value) { "no se pudo guardar $name en el llavero" }
    }

    override fun delete(name: String) { run(listOf("delete-generic-password", "-s", service, "-a", name)) }

    companion object {
        fun available(): Boolean =
            System.getProperty("os.name").lowercase().contains("mac") &&
                File("/usr/bin/security").canExecute()
    }
}
