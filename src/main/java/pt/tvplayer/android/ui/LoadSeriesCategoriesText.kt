/*
 * Fetches the series category list as raw text, building an authenticated API URL from the session
 * username and password.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal fun loadSeriesCategoriesText(base: String, model: TVPlayerViewModel): String =
    TextLoader.load(
        XtreamAuth.apiUrl(
            base,
            model.sessionUsername,
            model.sessionPassword,
            "get_series_categories",
        ),
    )
