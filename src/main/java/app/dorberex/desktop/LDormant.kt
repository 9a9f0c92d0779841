package app.dorberex.desktop

/** A dormant row: its group, title, a count and when it was last
 * active (epoch ms). */
internal data class LDormant(
    override val key: String,
    val group: String,
    val title: String,
    val count: Int,
    val lastMs: Long,
) : LItem
