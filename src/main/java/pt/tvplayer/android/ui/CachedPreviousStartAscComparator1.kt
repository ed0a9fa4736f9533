/*
 * Orders EPG programmes by ascending startMillis, so the earliest-starting programme sorts first.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

private class CachedPreviousStartAscComparator1 : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int = compareValues(a.startMillis, b.startMillis)
}
