/*
 * Holds the desktop UI preferences as one immutable serializable value and persists it as JSON in
 * a file under Store.dir. Callers get a value from load, derive changed copies such as unfiltered,
 * and pass the result to save.
 */
package app.dorberex.desktop

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.io.readText

// Preferencias de interfaz, guardadas en prefs-ui.json dentro del directorio de Store.
@Serializable
data class UiPrefs(
    val view: String = "all",
    val groupBy: String = "project",
    val servers: Set<String> = emptySet(),
    val agents: Set<String> = emptySet(),
    val projects: Set<String> = emptySet(),
    val owners: Set<String> = emptySet(),
    val collapsed: Set<String> = emptySet(),
    val seen: Map<String, String> = emptyMap(),
    val pins: Set<String> = emptySet(),
    val shellsOpen: Boolean = false,
    val sidebarRail: Boolean = false,
    val listHidden: Boolean = false,
    val ui: String? = null,
    val uiScale: Float = 1.0f,
    val onClose: String = "menubar",

    val reduceMotion: Boolean = false,
    val sessionMode: String? = null,
    val encargosIntro: Boolean = false,
    val fronts: Map<String, FrontSaved> = emptyMap(),
    val frontWidth: Int = 0,
    val frontHost: String? = null,
) {
    // total de filtros activos (servidores, agentes, proyectos y propietarios)
    val chips: Int get() = servers.size + agents.size + projects.size + owners.size

    // copia sin filtros de servidores, agentes, proyectos ni propietarios
    fun unfiltered(): UiPrefs = copy(servers = emptySet(), agents = emptySet(), projects = emptySet(), owners = emptySet())

    companion object {
        // Unknown keys are ignored, so a file with extra fields still decodes; defaults are not
        // written, so fields left at their default are omitted and take the default again on load.
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
        // A getter, so the path is rebuilt from Store.dir on every access.
        private val file: File get() = File(Store.dir, "prefs-ui.json")

        // Any read or parse failure, including a missing file, yields all defaults instead of an
        // exception.
        fun load(): UiPrefs = runCatching { json.decodeFromString<UiPrefs>(file.readText()) }.getOrDefault(UiPrefs())
        // Encoding or write failures come back inside the Result rather than being thrown.
        fun save(p: UiPrefs): Result<Unit> = runCatching { Store.writePrivate(file, json.encodeToString(serializer(), p)) }
    }
}
