/*
 * Orders episodes by ascending season only; episodes within the same season compare equal.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpisodeItem

class PlaySeriesNowCompareBy1 : Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int = compareValues(a.season, b.season)
}
