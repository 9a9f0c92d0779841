package app.dorberex.desktop

import app.dorberex.protocol.TeamPerson

/** En qué sentido va el pedido ([kind]) y con quién ([person]). */
data class TeamAsk(val kind: String, val person: TeamPerson)
