/*
 * Loads VOD category text from an Xtream API URL built from the base, the session credentials and
 * the get_vod_categories action.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

fun loadVodCategoriesText(base: String, viewModel: TVPlayerViewModel): String =
    TextLoader.load(
        XtreamAuth.apiUrl(base, viewModel.sessionUsername, viewModel.sessionPassword, "get_vod_categories"),
    )
