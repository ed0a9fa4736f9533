/*
 * Reads the whole cache file as UTF-8 text, or returns an empty string if the file is absent.
 */
package pt.tvplayer.android.ui

import java.io.File

fun readM3uCache(cacheFile: File): String = if (cacheFile.exists()) cacheFile.readText() else ""
