/*
 * Parses cached M3U text into channels by delegating to M3uParser.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.M3uParser

fun parseM3uChannels(cachedM3u: String): List<Channel> =
    M3uParser.parse(cachedM3u)
