package app.dorberex.desktop

/** A message line in the list: a title, an optional body and [clear]
 * flag. */
internal data class LEmpty(
    override val key: String,
    val title: String,
    val body: String?,
    val clear: Boolean,
) : LItem
