/*
 * Parses a pair of raw texts into a category map and a list of live channels. The first text holds
 * the live categories and the second holds the live streams. The parsed categories, the base, and
 * the session credentials are all passed into stream parsing.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.XtreamContent

internal class LoadAllLibrariesLiveResult(
    private val payload: Pair<String, String>,
    private val base: String,
    private val model: TVPlayerViewModel
) {
    suspend fun invoke(): Pair<Map<String, String>, List<Channel>> {
        val cats = XtreamContent.parseLiveCategories(payload.first)
        val live = XtreamContent.parseLiveStreams(
            payload.second, cats, base,
            model.sessionUsername, model.sessionPassword
        )
        // The parsed categories are returned alongside the channels, so callers can use both.
        return cats to live
    }

}
