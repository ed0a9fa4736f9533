/*
 * Orders episodes by ascending season, with the same comparison logic as PlaySeriesNowCompareBy1.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpisodeItem

class PlaySeriesNowCompareBy2 : Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int = compareValues(a.season, b.season)
}
