package app.dorberex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Job

/**
 * El estado de la pestaña Archivos, cableado a un [ServerState].
 */
class FilesState(
    val server: ServerState,
    /** Una pestaña puede navegar con un alcance más chico que el filesystem. */
    val scope: FilesScope = FilesScope.ALL,
) {
    /**
     * These fields are Compose state, so assigning one recomposes the composables that read it.
     */
    var root: String? by mutableStateOf(null)
    var dir: RemoteDir? by mutableStateOf(null)
    /**
     * Starts at "~" before any directory has been loaded.
     */
    var path: String by mutableStateOf("~")
    var note: String? by mutableStateOf(null)

    /** Avance de una transferencia (nombre, fracción). */
    var progress: Pair<String, Float>? by mutableStateOf(null)

    /** Archivos que ya existen en su destino; se pregunta por el primero. */
    var conflicts: List<File> by mutableStateOf(emptyList())

    /** Archivo que ya existe en su destino: el primero de [conflicts]; dejarlo en null pasa al siguiente. */
    var conflict: File?
        get() = conflicts.firstOrNull()
        set(v) { conflicts = listOfNotNull(v) + conflicts.drop(1) }

    /** Archivos soltados sobre la pestaña. */
    var dropped: List<File> by mutableStateOf(emptyList())

    /** La transferencia en curso: cerrar la ventana la corta. */
    internal var job: Job? = null
}
