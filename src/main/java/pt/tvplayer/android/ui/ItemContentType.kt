package pt.tvplayer.android.ui

import pt.tvplayer.android.data.ContentItem

// Maps a list index to the content type of the item at that index.
internal class ItemContentType(
    private val contentType: (ContentItem?) -> Any?,
    private val items: List<ContentItem?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and null items go straight to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
