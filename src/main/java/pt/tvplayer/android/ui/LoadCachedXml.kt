/*
 * Reads the cached EPG text stored under the session's username.
 */
package pt.tvplayer.android.ui

fun loadCachedXml(model: TVPlayerViewModel): String = model.repo.loadUserCachedEpg(model.sessionUsername)
