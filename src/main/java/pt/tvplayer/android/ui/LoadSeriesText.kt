/*
 * Fetches the full series list as raw text from the authenticated get_series endpoint, using the
 * session credentials.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal fun loadSeriesText(base: String, model: TVPlayerViewModel): String =
    TextLoader.load(
        XtreamAuth.apiUrl(
            base,
            model.sessionUsername,
            model.sessionPassword,
            "get_series",
        ),
    )
