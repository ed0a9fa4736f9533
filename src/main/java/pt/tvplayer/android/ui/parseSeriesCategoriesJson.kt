package pt.tvplayer.android.ui

import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.network.XtreamContent

/** Faz o parse do JSON das categorias de séries. */
suspend fun parseSeriesCategoriesJson(seriesCatsJson: String): List<SeriesCategory> =
    XtreamContent.parseSeriesCategories(seriesCatsJson)
