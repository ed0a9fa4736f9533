package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader

/**
 * Fetches the raw EPG XML behind an EPG URL. Whatever TextLoader.load returns or throws passes
 * through unchanged.
 */
fun loadEpgXml(epgUrl: String): String =
    TextLoader.load(epgUrl.trim())
