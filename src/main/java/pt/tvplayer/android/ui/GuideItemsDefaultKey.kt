/*
 * A key function that returns null for any item it is given.
 */
package pt.tvplayer.android.ui

object GuideItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
