/*
 * Hands a channel and cached XML text to the view model and returns its programme list.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme

fun catchupFromXml(
    model: TVPlayerViewModel,
    channel: Channel,
    cachedXml: String,
): List<EpgProgramme> = model.catchupProgrammesFromCachedXml(channel, cachedXml)
