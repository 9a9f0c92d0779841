package app.dorberex.desktop

/** Shells-section divider row; [open] tells whether the section is expanded and [titles] is
 *  the tooltip text listing the shell titles. */
internal data class LShellsHead(
    override val key: String,
    val n: Int,
    val inUse: Int,
    val titles: String,
    val open: Boolean,
) : LItem
