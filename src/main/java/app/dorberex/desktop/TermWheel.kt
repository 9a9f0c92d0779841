package app.dorberex.desktop

/** La política de la rueda del mouse sobre la terminal. */
object TermWheel {
    /** La línea que se muestra cuando el scroll no está a mano. */
    const val BLOCKED = "Esta app no deja scrollear desde acá"

    /** Bloqueado si la pantalla alterna está activa y la app no reporta el mouse. */
    fun blocked(alternate: Boolean, mouseReporting: Boolean): Boolean = alternate && !mouseReporting
}
