package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

/** Orders programmes chronologically by their start timestamp. */
class StartMillisComparator : Comparator<EpgProgramme> {
    /**
     * compareValues avoids subtraction overflow; equal starts return 0, so stable sorts keep input
     * order.
     */
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int =
        compareValues(a.startMillis, b.startMillis)
}
