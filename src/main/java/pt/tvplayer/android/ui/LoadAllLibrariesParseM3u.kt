/*
 * Turns raw M3U playlist text into a list of channels using M3uParser.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.M3uParser

private class LoadAllLibrariesParseM3u(private val m3u: String) {
    suspend fun invoke(): List<Channel> {
        return M3uParser.parse(m3u)
    }

}
