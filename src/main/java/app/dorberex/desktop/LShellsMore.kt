package app.dorberex.desktop

/** An overflow row standing for [n] further shells. */
internal data class LShellsMore(override val key: String, val n: Int) : LItem
