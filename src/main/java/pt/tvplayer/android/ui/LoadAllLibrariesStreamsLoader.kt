/*
 * Fetches the raw text of the Xtream get_live_streams call through TextLoader. It builds the API
 * URL from the given base and the model's session username and password.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal class LoadAllLibrariesStreamsLoader(
    private val base: String,
    private val model: TVPlayerViewModel
) {
    /**
     * The credentials are read from the model on each call, not when the loader is constructed.
     */
    suspend fun invoke(): String {
        return TextLoader.load(
            XtreamAuth.apiUrl(
                base, model.sessionUsername,
                model.sessionPassword, "get_live_streams"
            )
        )
    }

}
