/*
 * Builds the get_vod_categories URL from base and the model's session credentials, then returns
 * what TextLoader.load reads from it.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal suspend fun fetchVodCategoriesJson(
    base: String,
    model: TVPlayerViewModel,
): String =
    TextLoader.load(
        XtreamAuth.apiUrl(base, model.sessionUsername, model.sessionPassword, "get_vod_categories")
    )
