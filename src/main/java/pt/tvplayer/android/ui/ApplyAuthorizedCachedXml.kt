/*
 * Passes cached programming XML straight to the view model's applyProgrammingXml.
 */
package pt.tvplayer.android.ui

internal suspend fun TVPlayerViewModel.applyAuthorizedCachedXml(cachedXml: String) {
    applyProgrammingXml(cachedXml)
}
