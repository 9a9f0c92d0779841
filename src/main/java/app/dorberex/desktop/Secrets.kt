package app.dorberex.desktop

/**
 * Process-wide secret store, resolved lazily on first use.
 *
 *   - No `-Ddorberex.dir` override and the macOS Keychain available → Keychain.
 *   - Otherwise → plain-file backend in the app dir.
 *
 * When the Keychain IS used, any file secrets left by an earlier file-based
 * build are migrated into it and the files deleted.
 */
object Secrets {

    val store: SecretStore by lazy {
        // The file store is built either way because migration reads from it.
        val files = FileSecretStore(Store.dir)
        if (System.getProperty("dorberex.dir") == null && MacKeychain.available()) {
            MacKeychain().also { migrate(files, it) }
        } else files
    }

    /**
     * Move secrets from [from] into [to] and delete them from [from] —
     * best-effort: if a write to [to] fails, the source is left alone so the
     * next launch retries and nothing is lost. A secret already present in
     * [to] is never overwritten, and only the names in [names] are touched.
     */
    fun migrate(from: SecretStore, to: SecretStore, names: List<String> = listOf("keys", "google-session")) {
        for (name in names) {
            val v = from.get(name) ?: continue
            runCatching {
                if (to.get(name) == null) to.set(name, v)
                // Re-reading confirms the target holds a value before the source is deleted; if
                // the target already had one, the source copy is dropped without being written.
                if (to.get(name) != null) from.delete(name)
            }
        }
    }
}
