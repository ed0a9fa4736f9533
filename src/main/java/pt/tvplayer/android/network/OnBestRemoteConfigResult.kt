/*
 * Value type for a remote configuration result: only registered and active are required, and every
 * other field has a default, mostly empty.
 */
package pt.tvplayer.android.network

data class OnBestRemoteConfigResult(
    val registered: Boolean,
    val active: Boolean,
    val customerName: String = "",
    val validUntil: String = "",
    val playlistName: String = "OnBest Remota",
    val playlistUrl: String = "",
    val epgUrl: String = "",
    val unreadMessages: List<OnBestRemoteMessage> = emptyList(),
    val diagnostic: String = ""
)
