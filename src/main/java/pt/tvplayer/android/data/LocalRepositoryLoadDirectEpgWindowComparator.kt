/*
 * Orders programmes by start time, earliest first; equal start times compare as zero.
 */
package pt.tvplayer.android.data

class LocalRepositoryLoadDirectEpgWindowComparator : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int =
        compareValues(a.startMillis, b.startMillis)
}
