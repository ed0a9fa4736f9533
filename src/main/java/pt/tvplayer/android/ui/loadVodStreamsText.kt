/*
 * Loads VOD stream text from an Xtream API URL built with the get_vod_streams action.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

fun loadVodStreamsText(base: String, viewModel: TVPlayerViewModel): String =
    TextLoader.load(
        XtreamAuth.apiUrl(base, viewModel.sessionUsername, viewModel.sessionPassword, "get_vod_streams"),
    )
