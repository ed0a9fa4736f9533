/*
 * Orders programmes newest first by swapping the arguments: a start of 200 sorts before 100.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

internal class TVPlayerViewModelOpenCatchupDescendingComparator : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int = compareValues(b.startMillis, a.startMillis)
}
