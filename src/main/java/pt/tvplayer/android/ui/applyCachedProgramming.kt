/*
 * Passes cached programming XML unchanged to applyProgrammingXml and adds no checks of its own.
 */
package pt.tvplayer.android.ui

fun TVPlayerViewModel.applyCachedProgramming(cachedXml: String) {
    applyProgrammingXml(cachedXml)
}
