/*
 * Serializable Google client credentials, whose secret defaults to empty when absent.
 */
package app.dorberex.desktop

import kotlinx.serialization.Serializable

@Serializable
public data class GoogleConfig(
    val clientId: String,
    val clientSecret: String = "",
)
