/*
 * Fetches the text at a URL through TextLoader.load and returns that result directly.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader

suspend fun loadProgrammingXml(url: String): String =
    TextLoader.load(url)
