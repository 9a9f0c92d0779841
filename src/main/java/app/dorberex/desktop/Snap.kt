package app.dorberex.desktop

/** The facts [resolve] decides from, as of the keydown. */
data class Snap(
    /** Status of the card in the Now region, null when there is none. */
    val nowCard: Status? = null,
    /** Whether the Now card is a tomb, which takes no ↵/⌫ decision. */
    val nowCardTomb: Boolean = false,
    /** Status of the strip. */
    val strip: Status? = null,
    val tabs: Int = 0,
    val hasPending: Boolean = false,
    /** ms a card has been armed; ↵/⌫ act only once this reaches [ARM_MS].
     *  MAX when nothing is timing. */
    val since: Long = Long.MAX_VALUE,
    /** A decision is in flight; ↵/⌫ do nothing until it resolves. */
    val acting: Boolean = false,
)
