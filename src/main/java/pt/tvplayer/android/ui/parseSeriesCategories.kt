/*
 * Hands the category JSON text to XtreamContent.parseSeriesCategories and returns its list
 * unchanged.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.network.XtreamContent

internal suspend fun parseSeriesCategories(catsJson: String): List<SeriesCategory> =
    XtreamContent.parseSeriesCategories(catsJson)
