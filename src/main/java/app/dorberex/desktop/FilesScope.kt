package app.dorberex.desktop

/**
 * Hasta dónde puede mirar y tocar un panel:
 *
 *  - `scoped`: queda limitado a la carpeta de la sesión.
 *  - `write`: puede escribir.
 *  - `read`: puede bajar archivos.
 */
data class FilesScope(val scoped: Boolean, val write: Boolean, val read: Boolean = true) {
    companion object {
        /**
         * Unscoped and writable. Used whenever no organization rule applies.
         */
        val ALL = FilesScope(scoped = false, write = true)
    }
}
