package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme

/** Derive the open channel's catch-up programmes from the stored programming XML. */
internal suspend fun TVPlayerViewModel.catchupFromCachedXml(
    channel: Channel,
    cachedXml: String?,
): List<EpgProgramme> = catchupProgrammesFromCachedXml(channel, cachedXml.orEmpty())
