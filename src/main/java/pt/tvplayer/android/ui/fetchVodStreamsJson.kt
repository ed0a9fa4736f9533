/*
 * Returns what TextLoader.load reads from the get_vod_streams URL, built from base and the model's
 * session username and password.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal suspend fun fetchVodStreamsJson(
    base: String,
    model: TVPlayerViewModel,
): String =
    TextLoader.load(XtreamAuth.apiUrl(base, model.sessionUsername, model.sessionPassword, "get_vod_streams"))
