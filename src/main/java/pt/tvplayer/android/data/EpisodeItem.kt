package pt.tvplayer.android.data

/**
 * directSource is empty when the server gives no direct URL for the episode.
 */
data class EpisodeItem(
    val id: Int,
    val episodeNumber: Int,
    val season: Int,
    val title: String,
    val containerExtension: String,
    val plot: String,
    val directSource: String
)
