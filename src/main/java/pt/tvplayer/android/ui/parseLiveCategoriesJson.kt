package pt.tvplayer.android.ui

import pt.tvplayer.android.network.XtreamContent

/** Faz o parse do JSON das categorias Live. */
suspend fun parseLiveCategoriesJson(liveCatsJson: String): Map<String, String> =
    XtreamContent.parseLiveCategories(liveCatsJson)
