package pt.tvplayer.android.ui

import pt.tvplayer.android.data.ContentItem

// Maps a list index to the key of the item at that index.
internal class ItemKey(
    private val key: (ContentItem?) -> Any?,
    private val items: List<ContentItem?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and null items go straight to key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
