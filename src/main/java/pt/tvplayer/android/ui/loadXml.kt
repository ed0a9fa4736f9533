/*
 * Delegates straight to TextLoader.load; nothing here checks that the text is XML.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.TextLoader

internal suspend fun loadXml(url: String): String = TextLoader.load(url)
