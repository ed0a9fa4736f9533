/*
 * Wraps another episode comparator and breaks its ties by ascending episodeNumber, giving
 * season-then-episode order when wrapped around a season comparator.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpisodeItem

class PlaySeriesNowThenBy1(
    private val previousComparator: Comparator<EpisodeItem>,
) : Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int {
        val previous = previousComparator.compare(a, b)
        // Episode numbers are consulted only when the wrapped comparator reports a tie.
        if (previous != 0) return previous
        return compareValues(a.episodeNumber, b.episodeNumber)
    }
}
