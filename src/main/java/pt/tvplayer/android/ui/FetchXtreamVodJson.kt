/*
 * Downloads the VOD stream list as raw text by calling the "get_vod_streams" action on the base
 * URL taken from the authentication result.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal suspend fun fetchXtreamVodJson(
    auth: AuthResult,
    user: String,
    pass: String
): String {
    val url = XtreamAuth.apiUrl(
        auth.baseUrl,
        user,
        pass,
        "get_vod_streams"
    )
    return TextLoader.load(url)
}
