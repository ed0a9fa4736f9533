package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme

// ─── ApplyDirectEpgWindow ────────────────────────────────────────────────────

private class ApplyDirectEpgWindowStartAscComparator<T> : Comparator<EpgProgramme> {
    /**
     * Orders programmes by start time, earliest first; equal starts tie.
     */
    override fun compare(a: EpgProgramme, b: EpgProgramme): Int = compareValues(a.startMillis, b.startMillis)
}
