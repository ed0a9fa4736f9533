/*
 * Message value with a required id and text; sentAt defaults to empty.
 */
package pt.tvplayer.android.network

data class OnBestRemoteMessage(
    val id: String,
    val text: String,
    val sentAt: String = ""
)
