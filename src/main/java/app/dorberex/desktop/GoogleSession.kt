/*
 * Serializable saved sign-in: an email and an optional refresh token.
 */
package app.dorberex.desktop

import kotlinx.serialization.Serializable

@Serializable public data class GoogleSession(
    val email: String,
    val refreshToken: String? = null,
)
