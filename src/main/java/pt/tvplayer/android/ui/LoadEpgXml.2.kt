package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader

/** Fetches the raw EPG XML behind an EPG URL. */
suspend fun loadEpgXml(epgUrl: String): String =
    TextLoader.load(epgUrl.trim())
