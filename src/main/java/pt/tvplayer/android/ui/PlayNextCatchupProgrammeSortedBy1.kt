/*
 * Orders EPG programmes by ascending startMillis through compareValues; equal start times compare
 * as zero.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

class PlayNextCatchupProgrammeSortedBy1 : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int = compareValues(a.startMillis, b.startMillis)
}
