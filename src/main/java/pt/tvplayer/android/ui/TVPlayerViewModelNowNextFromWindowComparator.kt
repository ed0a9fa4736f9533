/*
 * Ranks programmes earliest start first by comparing startMillis through compareValues.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

internal class TVPlayerViewModelNowNextFromWindowComparator : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int = compareValues(a.startMillis, b.startMillis)
}
