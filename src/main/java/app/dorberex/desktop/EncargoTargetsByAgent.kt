package app.dorberex.desktop

/** Targets (1st key): sessions of the same agent as [from] first, the other agents' sessions after. */
internal class EncargoTargetsByAgent(private val from: Session) : Comparator<Session> {
    /**
     * `false` sorts before `true`, so same-agent sessions come first.
     */
    override fun compare(a: Session, b: Session): Int =
        compareValues(a.agentId != from.agentId, b.agentId != from.agentId)
}
