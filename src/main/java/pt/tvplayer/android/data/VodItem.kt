package pt.tvplayer.android.data

/**
 * A movie from get_vod_streams.
 */
data class VodItem(
    val streamId: Int,
    val name: String,
    val logoUrl: String,
    val categoryId: String,
    val containerExtension: String,
    val rating: String,
    val addedDate: String,
    val plot: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val duration: String = "",
    val director: String = "",
    val cast: String = ""
) : ContentItem {
    override val id: Int get() = streamId
}
