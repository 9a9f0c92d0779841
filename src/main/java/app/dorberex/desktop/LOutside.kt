package app.dorberex.desktop

/** A row standing for [n] sessions folded out of the list. */
internal data class LOutside(override val key: String, val n: Int) : LItem
