package app.dorberex.desktop

/** Targets (2nd key): most recent first. */
internal class EncargoTargetsThenByLastMs(private val previous: Comparator<Session>) : Comparator<Session> {
    /**
     * Runs only on a tie; b before a gives descending order, so lastMs 200 precedes 100.
     */
    override fun compare(a: Session, b: Session): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(b.lastMs, a.lastMs)
}
