package app.dorberex.desktop

/** A session row, keyed by [key]. [sub] is an optional subtitle, [snippet] an optional
 *  preview text and [ctx] the session's context gauge. */
data class LSession(
    override val key: String,
    val s: Session,
    val st: Status,
    val ctx: Ctx,
    val snippet: String?,
    val act: Boolean,
    val sub: String?,
) : LItem
