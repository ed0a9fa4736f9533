package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader

/** Fetches raw preview text for an M3U URL. */
suspend fun loadPreviewText(cleanUrl: String): String =
    TextLoader.load(cleanUrl)
