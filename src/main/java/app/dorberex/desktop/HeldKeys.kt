package app.dorberex.desktop

import java.util.HashSet

/**
 * Teclas sostenidas y auto-repeticiones, más el rastro del último chord
 * resuelto con META.
 *
 * Todo el estado de teclas se toca bajo lock; [lastChord] y
 * [lastMetaChordAt] son volátiles y se leen sin lock.
 */
internal object HeldKeys {
    private val held = HashSet<Int>()
    private val repeating = HashSet<Int>()

    /** Código de la tecla META. */
    const val META = 157

    /** Último chord visto por [saw] — pista para [justTyped]. */
    @Volatile var lastChord: Chord? = null
    /** Epoch ms del último [saw]. */
    @Volatile var lastMetaChordAt: Long = 0L

    /** Anota [c] (con repeat en false) y el momento, para que
     * [justTyped] lo reconozca poco después. */
    fun saw(c: Chord) {
        // The chord is stored with repeat false, so justTyped only matches a chord whose repeat is
        // also false.
        lastChord = c.copy(repeat = false)
        lastMetaChordAt = System.currentTimeMillis()
    }

    /** Ventana del rastro, en ms. */
    private const val TRAIL_MS = 300L

    /** ¿[c] es igual al último chord anotado por [saw] y lo fue hace
     * menos de [TRAIL_MS]? */
    fun justTyped(c: Chord?): Boolean =
        c != null && lastChord == c &&
            System.currentTimeMillis() - lastMetaChordAt < TRAIL_MS

    /** key event llegado: true si es una AUTO-REPETICIÓN
     * (la tecla ya estaba abajo y nadie la soltó). */
    @Synchronized fun down(code: Int): Boolean {
        // A second down without an up in between makes add return false, so the press counts as a
        // repeat.
        val repeat = !held.add(code)
        // A fresh press clears any repeat mark left over from an earlier hold of the same key.
        if (repeat) repeating.add(code) else repeating.remove(code)
        return repeat
    }

    @Synchronized fun up(code: Int) {
        held.remove(code)
        repeating.remove(code)
        // Soltar META borra todas las marcas, por si quedó alguna sin su key-up.
        if (code == META) {
            // This drops every key, including ones still held, so their next down counts as a
            // fresh press.
            held.clear()
            repeating.clear()
        }
    }

    /** ¿Auto-repetición de [code]? */
    @Synchronized fun isRepeat(code: Int): Boolean = code in repeating

    /** Borrón de todo el estado de teclas. */
    @Synchronized fun clear() {
        held.clear()
        repeating.clear()
    }
}
