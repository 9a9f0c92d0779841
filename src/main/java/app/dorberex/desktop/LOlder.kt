package app.dorberex.desktop

/** A date-group divider row; [group] is the group it heads and [n] its count. */
internal data class LOlder(override val key: String, val group: String, val n: Int) : LItem
