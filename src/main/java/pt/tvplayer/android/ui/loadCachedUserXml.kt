/*
 * Returns whatever repo.loadUserCachedEpg gives for sessionUsername, unchanged.
 */
package pt.tvplayer.android.ui

fun TVPlayerViewModel.loadCachedUserXml(): String = repo.loadUserCachedEpg(sessionUsername)
