/*
 * Overwrites the cache file with the text in UTF-8; any failure comes back as a failed Result
 * instead of a throw.
 */
package pt.tvplayer.android.ui

import java.io.File

fun writeM3uCache(cacheFile: File, text: String): Result<Unit> = runCatching { cacheFile.writeText(text) }
