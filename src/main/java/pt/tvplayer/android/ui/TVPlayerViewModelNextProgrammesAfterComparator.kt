/*
 * Orders programmes by ascending startMillis, so a start of 100 sorts before 200.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

internal class TVPlayerViewModelNextProgrammesAfterComparator : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int = compareValues(a.startMillis, b.startMillis)
}
