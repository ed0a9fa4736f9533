package pt.tvplayer.android.ui

import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.network.XtreamContent

/** Faz o parse do JSON das categorias VOD. */
suspend fun parseVodCategoriesJson(vodCatsJson: String): List<VodCategory> =
    XtreamContent.parseVodCategories(vodCatsJson)
