package app.dorberex.desktop

/** Trailing shells-section rule. */
internal data class LShellsFoot(override val key: String) : LItem
