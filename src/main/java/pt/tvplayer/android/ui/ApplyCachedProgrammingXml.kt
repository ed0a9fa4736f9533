/*
 * Hands cached programming XML to applyProgrammingXml without any extra processing.
 */
package pt.tvplayer.android.ui

internal fun TVPlayerViewModel.applyCachedProgrammingXml(cachedXml: String) {
    applyProgrammingXml(cachedXml)
}
