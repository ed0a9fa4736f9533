/*
 * Turns live-category JSON into a sorted list of unique category names, taken from the values of
 * the parsed map.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import pt.tvplayer.android.network.XtreamContent

internal class AdditionalXtreamCategories(
    private val json: String,
) {
    /**
     * Duplicates are removed before sorting, so if two ids share a name it appears once; for
     * example, the values B, A, B give [A, B].
     */
    suspend operator fun invoke(scope: CoroutineScope): List<String> {
        return XtreamContent.parseLiveCategories(json)
            .values
            .distinct()
            .sorted()
    }
}
