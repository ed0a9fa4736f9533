package pt.tvplayer.android.data

/**
 * A movie or series shown as a grid item; id is the Xtream stream or series id.
 */
interface ContentItem {
    val id: Int
}
