/*
 * Orders EPG programmes by descending startMillis, with the arguments swapped, so the latest start
 * sorts first.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

private class CatchupStartDescComparator : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int = compareValues(b.startMillis, a.startMillis)
}
