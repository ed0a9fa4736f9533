package pt.tvplayer.android.ui

/**
 * Maps a list index to the key of the category item at that index.
 */
class VodCategoryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
