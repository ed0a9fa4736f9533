/*
 * Returns what TextLoader.load reads from the get_series URL, built from base and the model's
 * session username and password.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal suspend fun fetchSeriesJson(
    base: String,
    model: TVPlayerViewModel,
): String =
    TextLoader.load(XtreamAuth.apiUrl(base, model.sessionUsername, model.sessionPassword, "get_series"))
