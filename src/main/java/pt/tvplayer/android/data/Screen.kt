package pt.tvplayer.android.data

enum class Screen {
    HOME,
    LOGIN,
    LIVE,
    GUIDE,
    CATCHUP_PROGRAMMES,
    CATCHUP_PLAYER,
    PLAYER,
    VOD,
    VOD_DETAILS,
    VOD_PLAYER,
    SERIES,
    SERIES_EPISODES,
    SERIES_PLAYER
}
