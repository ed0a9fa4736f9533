package pt.tvplayer.android.data

data class SeriesDetails(
    val name: String,
    val plot: String,
    val genre: String = "",
    val releaseDate: String = "",
    val rating: String,
    val director: String = "",
    val cast: String = "",
    val backdropUrl: String = "",
    val coverUrl: String = ""
)
