/*
 * Builds one EncargoRelated from the origin's agentId and id, the books and now, then asks it
 * about other sessions by their agentId and id.
 */
package app.dorberex.desktop

import app.dorberex.protocol.EncargoBook
import app.dorberex.protocol.EncargoRelated

class TargetRelation(origin: Session, books: Map<String, EncargoBook>, now: Long) {
    private val related = EncargoRelated(origin.agentId, origin.id, books, now)

    fun before(x: Session): Boolean = related.before(x.agentId, x.id)

    fun pending(x: Session): Boolean = related.pending(x.agentId, x.id)
}
