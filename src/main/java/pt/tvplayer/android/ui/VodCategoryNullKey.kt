package pt.tvplayer.android.ui

/** Default content type lambda for the category list; returns null for every item. */
object VodCategoryNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
