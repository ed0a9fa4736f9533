/*
 * Empties the repository's content cache first, then recursively deletes the application cache
 * directory.
 */
package pt.tvplayer.android.ui

import android.app.Application

private class ClearAppCacheWork(private val model: TVPlayerViewModel) {
    suspend fun invoke(): Boolean {
        model.repo.clearContentCache()
        val cacheDir = model.getApplication<Application>().cacheDir
        // Returns false if any entry in the cache directory could not be deleted.
        return cacheDir.deleteRecursively()
    }

}
