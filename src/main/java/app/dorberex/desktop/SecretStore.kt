package app.dorberex.desktop

/**
 * Named secrets the app persists, such as the device keys and the saved
 * Google-account session, behind one interface with several backends.
 */
interface SecretStore {
    /** Backend kind. */
    val kind: String

    /** The stored secret, or null if none. */
    fun get(name: String): String?

    /** Store/replace a secret. */
    operator fun set(name: String, value: String)

    /** Remove a secret. */
    fun delete(name: String)
}
