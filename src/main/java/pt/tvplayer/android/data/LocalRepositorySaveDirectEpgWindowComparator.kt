/*
 * Orders guide entries ascending by startMillis alone; title, stop time and channel are ignored.
 */
package pt.tvplayer.android.data

class LocalRepositorySaveDirectEpgWindowComparator : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int =
        compareValues(a.startMillis, b.startMillis)
}
