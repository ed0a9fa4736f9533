/*
 * Turns the categories text (first) and the streams text (second) into VOD models through
 * XtreamContent, keeping that same order in the result.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.XtreamContent

fun parseVodPayload(payload: Pair<String, String>): Pair<List<VodCategory>, List<VodItem>> =
    Pair(
        XtreamContent.parseVodCategories(payload.first),
        XtreamContent.parseVodStreams(payload.second),
    )
