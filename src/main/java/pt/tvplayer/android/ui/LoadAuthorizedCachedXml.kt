/*
 * Returns the repository's cached EPG for the session user, or null.
 */
package pt.tvplayer.android.ui

internal suspend fun TVPlayerViewModel.loadAuthorizedCachedXml(): String? =
    repo.loadUserCachedEpg(sessionUsername)
