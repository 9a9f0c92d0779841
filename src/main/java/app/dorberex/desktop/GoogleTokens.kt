/*
 * Groups an ID token, an optional refresh token, an email and an expiry time.
 */
package app.dorberex.desktop

public class GoogleTokens(
    public val idToken: String,
    public val refreshToken: String?,
    public val email: String,
    public val expiresAt: Long,
)
