package app.dorberex.desktop

/** A plain terminal row. [runs] is the agent session running it (if any); [suffix] is an
 *  optional trailing marker. */
internal data class LShell(
    override val key: String,
    val sh: Shell,
    val suffix: String?,
    val runs: Session?,
) : LItem
