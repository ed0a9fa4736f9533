package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader

/**
 * Whatever TextLoader.load returns or throws passes through unchanged.
 */
fun loadEpgXml(url: String): String = TextLoader.load(url)
