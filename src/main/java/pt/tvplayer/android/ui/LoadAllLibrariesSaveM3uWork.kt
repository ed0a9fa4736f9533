/*
 * Stores the raw M3U text as the repository's cached playlist.
 */
package pt.tvplayer.android.ui

internal class LoadAllLibrariesSaveM3uWork(
    private val model: TVPlayerViewModel,
    private val m3u: String
) {
    suspend fun invoke() {
        model.repo.saveCachedPlaylist(m3u)
    }

}
