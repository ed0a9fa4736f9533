/*
 * Holds one guide entry for a channel, timed in milliseconds; hasArchive stays null unless set.
 */
package pt.tvplayer.android.data

data class EpgProgramme(
    val channelId: String,
    val title: String,
    val startMillis: Long,
    val stopMillis: Long,
    val description: String = "",
    val channelName: String = "",
    val catchupStartRaw: String = "",
    val hasArchive: Boolean? = null
)
