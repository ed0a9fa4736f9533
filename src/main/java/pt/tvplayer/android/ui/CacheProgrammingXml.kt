/*
 * Saves programming XML with repo.saveUserCachedEpg, passing the current sessionUsername with it.
 */
package pt.tvplayer.android.ui

suspend fun TVPlayerViewModel.cacheProgrammingXml(xml: String) {
    repo.saveUserCachedEpg(
        sessionUsername,
        xml,
    )
}
