package app.dorberex.desktop

/**
 * Ajusta el flujo que mandamos a la terminal: cada pedazo pasa por [AnchoEmoji], y lo que queda después del corte
 * se retiene hasta que llegue lo que sigue.
 */
class AjusteEmoji {
    private var cola: String = ""

    /** Hay algo retenido esperando el resto. */
    val esperando: Boolean get() = cola.isNotEmpty()

    /**
     * El pedazo que sale ahora: el retenido más lo nuevo, hasta el corte, pasado por [AnchoEmoji.texto].
     */
    fun pedazo(s: CharSequence): String {
        // Anything held back from the last call goes first, so no char is lost or reordered. A
        // char leaves only through pedazo or resto.
        val todo = cola + s
        val corte = AnchoEmoji.corte(todo)
        cola = todo.substring(corte)
        return AnchoEmoji.texto(todo.substring(0, corte))
    }

    /**
     * Lo retenido, sin esperar más, y la cola queda vacía.
     */
    fun resto(): String = AnchoEmoji.texto(cola).also { cola = "" }
}
