/*
 * Holds the current and following EPG programme, each possibly absent.
 */
package pt.tvplayer.android.data

data class NowNext(val now: EpgProgramme? = null, val next: EpgProgramme? = null)
