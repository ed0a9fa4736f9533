package pt.tvplayer.android.data

/**
 * Every field defaults to "", so VodDetails() is an empty placeholder.
 */
data class VodDetails(
    val name: String = "",
    val plot: String = "",
    val genre: String = "",
    val duration: String = "",
    val releaseDate: String = "",
    val rating: String = "",
    val director: String = "",
    val cast: String = "",
    val plotPt: String = "",
    val posterUrl: String = ""
)
