package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme

/** Persists a parsed per-channel EPG window to the repository. */
suspend fun saveDirectEpg(
    model: TVPlayerViewModel,
    channel: Channel,
    ordered: List<EpgProgramme>,
) {
    // Keyed by session username and streamId; nothing here sorts the list first.
    model.repo.saveDirectEpgWindow(
        model.sessionUsername,
        channel.streamId,
        ordered,
    )
}
