/*
 * Adapts a TargetRelation into a (Session) -> Boolean predicate that delegates every call to that
 * relation.
 */
package app.dorberex.desktop.ui

import app.dorberex.desktop.Session
import app.dorberex.desktop.TargetRelation

/** Bound reference to [TargetRelation.pending]. */
internal class EncargosShownPendingCheck(private val relation: TargetRelation) : (Session) -> Boolean {
    override fun invoke(session: Session) = relation.pending(session)
}
