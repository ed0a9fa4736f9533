/*
 * Returns the repository's cached EPG for a user, or null.
 */
package pt.tvplayer.android.ui

internal fun TVPlayerViewModel.loadUserCachedXml(username: String): String? = repo.loadUserCachedEpg(username)
