/*
 * Parses a raw short-EPG response into the programme list for one channel.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.network.XtreamEpg

internal class CatchupEpgParser(
    private val shortRaw: String,
    private val channel: Channel,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<EpgProgramme> {
        // A blank tvgId, whether empty or only spaces, falls back to the channel id, so that
        // channel is matched by its id instead.
        val tvgId = channel.tvgId.ifBlank { channel.id }
        return XtreamEpg.parse(
            shortRaw,
            tvgId,
        )
    }
}
