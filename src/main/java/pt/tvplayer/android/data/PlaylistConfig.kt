package pt.tvplayer.android.data

data class PlaylistConfig(
    val name: String,
    val m3uUrl: String,
    val epgUrl: String
)
