package app.dorberex.desktop

import app.dorberex.protocol.Cadenas

/**
 * Immutable snapshot of the list's inputs. Defaults let callers omit paging, dormant state, active
 * key, names, cadenas and pending batches.
 */
class ListInput(
    val sessions: List<Session>,      // en orden del servidor (reciente → apagado)
    val shells: List<Shell>,
    val online: (String) -> Boolean,
    val serverName: (String) -> String,
    val prefs: UiPrefs,
    val query: String,
    val me: String?,
    val tomb: Map<String, String>,
    val lastSent: Map<String, Long>,
    val now: Long,
    val nowVisible: Boolean,    // umbral visible para el ORDEN (tope)
    val nowOnScreen: Boolean = nowVisible, // umbral para el GRUPO ahora/apagadas (despegue)
    val olderShown: Map<String, Int> = emptyMap(), // paginación de older por user
    val dormantOpen: Boolean = false,
    val activeKey: String? = null,
    val nameOf: (String) -> String? = { null },     // nombre humano del worker
    val cadenas: Cadenas? = null,
    val lotePend: Map<String, Pair<String, String>> = emptyMap(),
)
