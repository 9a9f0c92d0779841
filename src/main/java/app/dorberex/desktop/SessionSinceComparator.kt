package app.dorberex.desktop

/** Ordena las sesiones por [Session.sinceMs], de la más vieja a la más nueva. */
internal class SessionSinceComparator : Comparator<Session> {
    /**
     * compareValues avoids subtraction overflow; equal times give 0.
     */
    override fun compare(a: Session, b: Session): Int =
        compareValues(a.sinceMs, b.sinceMs)
}
