package app.dorberex.desktop

import java.awt.Desktop
import java.net.URI

/**
 * Abre una URL en el navegador del equipo vía el [Desktop] de la JVM.
 * Best-effort: si `browse` tira, el error queda en silencio.
 */
internal fun browseUrl(url: String) {
    // A malformed url throws in URI(...) and is swallowed here too.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
