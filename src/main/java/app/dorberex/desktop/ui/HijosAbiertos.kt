package app.dorberex.desktop.ui

import androidx.compose.runtime.mutableStateMapOf

/**
 * Recuerdo de qué tajadas con hijos quedaron abiertas entre vistas
 * (estado que sobrevive al remount). Memoria de esta sesión.
 */
object HijosAbiertos {
    /**
     * Only true is ever stored; a missing key means closed.
     */
    private val open = mutableStateMapOf<String, Boolean>()

    /** ¿La tajada guardada tiene los hijos desplegados? */
    fun isOpen(key: String): Boolean = open[key] == true

    /** Invierte el despliegue de la tajada guardada. */
    fun toggle(key: String) {
        // Closing removes the key instead of storing false.
        if (open[key] == true) open.remove(key) else open.put(key, true)
    }

    /** Fija el despliegue. */
    fun set(key: String, value: Boolean) {
        if (value) open.put(key, true) else open.remove(key)
    }
}
