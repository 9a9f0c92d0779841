/*
 * Reconciles two column counts for grapheme clusters: jediterm sums one or two columns per NFC
 * code point, while claude gives a per-cluster target, or -1 when it has none. ajustar rewrites
 * one cluster so that the jediterm count meets the target. texto splits a string into clusters
 * with BreakIterator and passes each through ajustar. corte finds where a streamed string can be
 * cut without splitting a cluster that could still grow.
 */
package app.dorberex.desktop

import com.jediterm.terminal.util.CharUtils
import java.text.BreakIterator
import java.text.Normalizer

object AnchoEmoji {

    // Selectores de variación, unión de ancho cero y keycap.
    private const val VS15 = 0xFE0E
    private const val VS16 = 0xFE0F
    private const val ZWJ = 0x200D
    private const val KEYCAP = 0x20E3

    private fun isRegionalIndicator(c: Int) = c in 0x1F1E6..0x1F1FF

    private fun tono(c: Int) = c in 0x1F3FB..0x1F3FF

    private fun anchoAstral(c: Int) =
        c in 0x16FE0..0x18D08 ||
            c in 0x1AFF0..0x1B2FF ||
            c in 0x1F200..0x1F2FF ||
            c in 0x20000..0x3FFFD

    /**
     * Every supplementary code point counts as two columns; BMP code points go to JediTerm's table
     * with the ambiguous-width flag off.
     */
    fun jediterm(c: Int): Int = when {
        c >= 0x10000 -> 2
        CharUtils.isDoubleWidthCharacter(c, false) -> 2
        else -> 1
    }

    /**
     * Joiners and selectors are not skipped: each adds whatever the per-code-point rule gives it.
     */
    fun jediterm(g: String): Int =
        Normalizer.normalize(g, Normalizer.Form.NFC).codePoints().map(::jediterm).sum()

    fun claude(g: String): Int {
        val cps = g.codePoints().toArray()
        if (cps.isEmpty()) return -1

        val b = cps[0]

        if (cps.size == 1) {
            // A lone BMP or unassigned code point gets -1, so jediterm's own count is kept.
            if (b < 0x10000 || Character.getType(b) == Character.UNASSIGNED.toInt()) return -1
            if (isRegionalIndicator(b)) return 1
            return when (Character.getType(b)) {
                Character.NON_SPACING_MARK.toInt(),
                Character.ENCLOSING_MARK.toInt(),
                Character.FORMAT.toInt() -> 0
                else ->
                    if (Character.isEmojiPresentation(b) || anchoAstral(b)) 2 else 1
            }
        }

        // Secuencias de varios puntos de código: banderas, keycaps,
        // selectores de variación, ZWJ y tonos de piel.
        val digito = b in 0x30..0x39 || b == 0x23 || b == 0x2A
        return when {
            isRegionalIndicator(b) && isRegionalIndicator(cps[1]) -> 2
            // A keycap is two columns only on a digit, # or * base: "#", U+FE0F, U+20E3 gives 2,
            // while "#", U+FE0F without the keycap reaches the digit case below and gives 1.
            cps.contains(KEYCAP) -> if (digito) 2 else -1
            cps.contains(VS15) -> if (Character.isEmoji(b)) 1 else -1
            cps.any { it == VS16 || it == ZWJ || tono(it) } -> when {
                digito -> 1
                Character.isExtendedPictographic(b) ||
                    Character.isEmoji(b) ||
                    tono(b) -> 2
                b < 0x10000 -> jediterm(b)
                else -> -1
            }
            Character.isEmojiPresentation(b) || Character.isExtendedPictographic(b) -> 2
            else -> -1
        }
    }

    fun ajustar(g: String): String {
        val t = claude(g)
        // A cluster with no target, or already counted at its target, is returned as it came.
        if (t < 0 || jediterm(g) == t) return g

        val cps = g.codePoints().toArray()
        val b = cps[0]

        if (t == 2 && cps.size >= 2 &&
            isRegionalIndicator(b) && isRegionalIndicator(cps[1])
        ) {
            // A flag becomes its two ASCII letters: U+1F1E6 U+1F1F8 gives 'A'+0 and 'A'+18, "AS",
            // which jediterm counts as 2.
            return "${('A' + (b - 0x1F1E6))}${('A' + (cps[1] - 0x1F1E6))}"
        }

        val base = String(Character.toChars(b))

        return when {
            t == 0 -> ""

            // Símbolos BMP que no son emoji: se quitan VS15, VS16 y el ZWJ.
            b < 0x10000 && !Character.isEmoji(b) ->
                g.filter { it != '\uFE0E' && it != '\uFE0F' && it != '\u200D' }

            jediterm(b) == t -> base

            // Falta una columna: se pide presentación emoji con VS16.
            jediterm(b) + 1 == t -> base + String(Character.toChars(VS16))

            // Ancho 1: se prueba la forma de compatibilidad NFKC.
            t == 1 -> {
                // If there is no single visible one-column compatibility form, U+FFFD is used; for
                // any other width, t copies of it are used.
                val compat = Normalizer.normalize(base, Normalizer.Form.NFKC)
                if (
                    compat.codePointCount(0, compat.length) == 1 &&
                        jediterm(compat) == 1 &&
                        !compat.isBlank()
                ) {
                    compat
                } else {
                    "\uFFFD"
                }
            }
            else -> "\uFFFD".repeat(t)
        }
    }

    // Solo hace falta revisar si hay sustitutos, selectores de variación, ZWJ o keycap.
    private fun hayQueMirar(s: CharSequence): Boolean {
        for (i in s.indices) {
            val c = s[i]
            if (c.isSurrogate() || c == '\uFE0E' || c == '\uFE0F' || c == ZWJ.toChar() || c == KEYCAP.toChar())
                return true
        }
        return false
    }

    fun texto(s: String): String {
        // Strings with none of those characters are returned without being split into clusters.
        if (!hayQueMirar(s)) return s
        val it = BreakIterator.getCharacterInstance()
        it.setText(s)
        val sb = StringBuilder(s.length)
        var ini = it.first()
        var fin = it.next()
        while (fin != BreakIterator.DONE) {
            sb.append(ajustar(s.substring(ini, fin)))
            ini = fin
            fin = it.next()
        }
        return sb.toString()
    }

    fun corte(s: String): Int {
        // An empty string, or one ending in ASCII, can be cut at its full length.
        if (s.isEmpty() || s.last().code < 0x80) return s.length
        // Only the last 64 chars are searched for the final cluster's start; if preceding returns
        // DONE, the window's start is used.
        val desde = maxOf(0, s.length - 64)
        val it = BreakIterator.getCharacterInstance()
        it.setText(s.substring(desde))
        val local = it.preceding(s.length - desde)
        val ini = desde + (if (local == BreakIterator.DONE) 0 else local)

        val ultimo = s.substring(ini)
        val last = ultimo.codePointBefore(ultimo.length)
        val first = ultimo.codePointAt(0)
        val puedeCrecer =
            last == ZWJ ||
                last == VS16 ||
                ultimo.last().isHighSurrogate() ||
                (isRegionalIndicator(first) && ultimo.codePointCount(0, ultimo.length) == 1) ||
                Character.isExtendedPictographic(last) ||
                Character.isEmojiModifierBase(last) ||
                tono(last)
        // Returns the start of a trailing cluster that may still grow, so the caller can hold it
        // back: for "x" plus one regional indicator (length 3), preceding(3) is 1 and the lone
        // indicator gives 1.
        return if (puedeCrecer) ini else s.length
    }
}
