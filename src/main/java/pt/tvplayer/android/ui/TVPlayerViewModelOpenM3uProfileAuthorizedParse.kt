/*
 * Turns M3U playlist text into a list of channels through M3uParser.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.M3uParser

internal suspend fun TVPlayerViewModel.parseM3uText(text: String): List<Channel> =
    M3uParser.parse(text)
