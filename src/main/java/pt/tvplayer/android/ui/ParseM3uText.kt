/*
 * Turns M3U playlist text into a channel list through M3uParser.parse.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.M3uParser

internal fun parseM3uText(text: String): List<Channel> = M3uParser.parse(text)
