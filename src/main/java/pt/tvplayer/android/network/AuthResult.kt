/*
 * Immutable result of an authentication attempt: a success flag plus server, credential, playlist,
 * status and optional expiry details.
 */
package pt.tvplayer.android.network

data class AuthResult(
    val ok: Boolean,
    val baseUrl: String = "",
    val streamBaseUrl: String = "",
    val serverTimeZone: String = "",
    val username: String = "",
    val password: String = "",
    val playlistUrl: String = "",
    val status: String = "",
    val expiryTimestamp: Long? = null
)
