/*
 * Ticks once a second against a deadline on the elapsedRealtime clock, updating the remaining
 * seconds, warning and expiry flags on the view model.
 */
package pt.tvplayer.android.ui

import android.os.SystemClock

import kotlinx.coroutines.delay

suspend fun sleepTimerLoop(
    deadline: Long,
    model: TVPlayerViewModel,
) {
    while (true) {
        val remainMs = deadline - SystemClock.elapsedRealtime()
        // Rounds up to whole seconds, so 1001 ms gives 2, and 0 ms or less gives 0.
        val secs = ((remainMs + 999L) / 1000L).coerceAtLeast(0L)
        model.sleepTimerRemainingSeconds = secs
        // Warn during the last two minutes before expiry
        model.showSleepTimerWarning = secs in 1..120L
        if (secs <= 0L) {
            model.showSleepTimerWarning = false
            model.sleepTimerExpired = true
            break
        }
        delay(1000)
    }
}
