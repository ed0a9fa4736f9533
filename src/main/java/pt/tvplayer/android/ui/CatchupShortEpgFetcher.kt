/*
 * Fetches the short-EPG text for one channel with the session credentials that the view model
 * holds at call time, and returns either the response text or an error marker string.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal class CatchupShortEpgFetcher(
    private val base: String,
    private val model: TVPlayerViewModel,
    private val channel: Channel,
) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        // Every throwable is turned into text. For example, an IOException with the message
        // "timeout" becomes "__ERROR__:IOException:timeout", and a null message leaves the last
        // field empty.
        return runCatching {
            // withContext runs the load on Dispatchers.IO and resumes the caller on its own
            // dispatcher when the load finishes.
            withContext(Dispatchers.IO) {
                TextLoader.load(
                    XtreamAuth.shortEpgUrl(
                        base,
                        model.sessionUsername,
                        model.sessionPassword,
                        channel.streamId,
                        500,
                    )
                )
            }
        }.getOrElse { throwable ->
            // Failures are reported as a marker string instead of being rethrown
            "__ERROR__:${throwable.javaClass.simpleName}:${throwable.message.orEmpty()}"
        }
    }
}
