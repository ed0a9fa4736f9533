/*
 * Downloads the M3U playlist as text from the URL in the model's config.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader

internal class LoadAllLibrariesM3uLoader(private val model: TVPlayerViewModel) {
    suspend fun invoke(): String {
        return TextLoader.load(model.config.m3uUrl)
    }

}
