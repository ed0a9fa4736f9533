package pt.tvplayer.android.ui

// Returns null for every item.
internal object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
