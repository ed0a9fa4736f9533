package pt.tvplayer.android.data

data class SeriesItem(
    val seriesId: Int,
    val name: String,
    val logoUrl: String,
    val categoryId: String,
    val rating: String,
    val plot: String
) : ContentItem {
    override val id: Int get() = seriesId
}
