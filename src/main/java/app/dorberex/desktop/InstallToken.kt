package app.dorberex.desktop

/** Un vale de alta pedido al hub para instalar el server. */
class InstallToken(
    val org: String?,
    /** Null si no hay token: la línea va sin token. */
    val token: String?,
    val owner: String?,
    val expires: Long,
    /** Qué se muestra cuando NO hay token. */
    val note: String?,
) {
    /** Impreso: el token no va a logs. */
    override fun toString() =
        "InstallToken(org=$org, token=${if (token == null) "null" else "•••"}, note=$note)"
}
