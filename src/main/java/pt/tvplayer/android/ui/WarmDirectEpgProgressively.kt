/*
 * Requests direct Xtream EPG for each pending channel in batches, waiting pauseMs between batches
 * so requests go out gradually rather than all at once.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.delay
import pt.tvplayer.android.data.Channel

suspend fun TVPlayerViewModel.warmDirectEpgProgressively(
    pending: List<Channel>,
    batchSize: Int,
    pauseMs: Long,
) {
    // The batch size is clamped to 2..10, so a requested 25 becomes 10.
    val size = batchSize.coerceIn(2, 10)
    val chunks = pending.chunked(size)
    chunks.forEachIndexed { index, batch ->
        batch.forEach { requestDirectXtreamEpg(it) }
        // This skips the pause after the final batch: with 5 channels and size 2, only batches 0
        // and 1 are followed by a pause.
        if ((index + 1) * size < pending.size) {
            delay(pauseMs)
        }
    }
}
