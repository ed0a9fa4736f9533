/*
 * Turns live stream JSON into Channel objects through XtreamContent, building stream addresses
 * from the auth stream base URL, or from the plain base URL when that is blank.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamContent

internal fun parseLiveChannels(
    liveJson: String,
    liveCats: Map<String, String>,
    auth: AuthResult,
    user: String,
    pass: String,
  ): List<Channel> =
    XtreamContent.parseLiveStreams(
        liveJson,
        liveCats,
        auth.streamBaseUrl.ifBlank { auth.baseUrl },
        user,
        pass,
    )
