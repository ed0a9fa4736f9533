/*
 * Fetches, via TextLoader, the text at the series info URL built from the view model's session
 * credentials and the series id.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal fun loadSeriesInfoJson(
    base: String,
    model: TVPlayerViewModel,
    series: SeriesItem,
  ): String =
    TextLoader.load(
        XtreamAuth.seriesInfoUrl(
            base,
            model.sessionUsername,
            model.sessionPassword,
            series.id,
        )
    )
