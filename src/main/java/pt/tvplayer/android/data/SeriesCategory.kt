package pt.tvplayer.android.data

data class SeriesCategory(val id: String, val name: String)
