package pt.tvplayer.android.data

data class VodCategory(val id: String, val name: String)
