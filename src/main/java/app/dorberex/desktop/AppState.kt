package app.dorberex.desktop

import app.dorberex.protocol.RpcException
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.awt.dnd.DropTargetListener
import java.time.Instant
import kotlinx.coroutines.TimeoutCancellationException

// Análisis del marcador ISO de tiempo. Un valor nulo o que no se
// puede leer cuenta como 0.
fun parseIsoMs(iso: String?): Long =
    runCatching { iso?.let { Instant.parse(it).toEpochMilli() } }.getOrNull() ?: 0

// Tipo de app de escritorio según el sistema operativo.
fun desktopAppKind(): String {
    val os = System.getProperty("os.name").lowercase()
    return when {
        // "mac" is checked before "win", since a name such as "darwin" contains both.
        os.contains("mac") -> "mac"
        os.contains("win") -> "windows"
        else -> "linux"
    }
}

/**
 * Only drop is forwarded to this DropTarget. Drag enter, over and exit keep DropTargetAdapter's
 * empty methods.
 */
private fun DropTarget.dropTargetListenerCompat(): DropTargetListener {
    return object : DropTargetAdapter() {
        override fun drop(dtde: DropTargetDropEvent) {
            this@dropTargetListenerCompat.drop(dtde)
        }
    }
}

/**
 * Any message containing "timeout", in any case, is shown as a timeout. Otherwise the raw message
 * is shown.
 */
fun humanTimeout(e: Exception) =
    if (e is TimeoutCancellationException || e is RpcException && e.code == "timeout" ||
        e.message?.contains("timeout", true) == true
    ) "el servidor no contestó a tiempo" else (e.message ?: "algo falló en el camino")
