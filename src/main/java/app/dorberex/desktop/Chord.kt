package app.dorberex.desktop

/** Tecla [key] con sus modificadores. */
data class Chord(
    val key: String,
    val meta: Boolean = false, val ctrl: Boolean = false, val alt: Boolean = false,
    val shift: Boolean = false,
    /** Si el chord se repite mientras se mantiene. */
    val repeat: Boolean = false,
)
