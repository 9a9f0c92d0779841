package app.dorberex.desktop

import java.io.File

/**
 * Los secretos, cada uno en un archivo JSON propio dentro de un directorio dado. La
 * escritura pasa por [Store.writePrivate].
 */
class FileSecretStore(private val dir: File) : SecretStore {
    override val kind = "archivo"

    /**
     * The name is used unchanged as the base name, so "a" maps to dir/a.json.
     */
    private fun fileFor(name: String) = File(dir, "$name.json")

    /**
     * A missing file reads as null.
     */
    override fun get(name: String): String? = fileFor(name).takeIf { it.exists() }?.readText()

    override fun set(name: String, value: String) {
        Store.writePrivate(fileFor(name), value)
    }

    override fun delete(name: String) {
        fileFor(name).delete()
    }
}
