/*
 * Same tie-breaking as PlaySeriesNowThenBy1: the wrapped comparator decides first.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpisodeItem

class PlaySeriesNowThenBy2(
    private val previousComparator: Comparator<EpisodeItem>,
) : Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int {
        val previous = previousComparator.compare(a, b)
        // For example, season 2 episode 1 sorts before season 2 episode 3.
        if (previous != 0) return previous
        return compareValues(a.episodeNumber, b.episodeNumber)
    }
}
