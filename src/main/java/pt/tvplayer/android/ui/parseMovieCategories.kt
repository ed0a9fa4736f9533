/*
 * Turns category JSON text into VodCategory values; XtreamContent.parseVodCategories does all the
 * parsing and raises any errors.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.network.XtreamContent

fun parseMovieCategories(catsJson: String): List<VodCategory> = XtreamContent.parseVodCategories(catsJson)
