/*
 * Sorts EPG programmes by ascending startMillis, earliest first; equal starts compare as 0.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

internal class TVPlayerViewModelMergeEpgComparator : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int = compareValues(a.startMillis, b.startMillis)
}
