package pt.tvplayer.android.ui

/** Cached programming XML of the session user. */
internal suspend fun TVPlayerViewModel.loadCatchupCachedXml(): String? =
    repo.loadUserCachedEpg(sessionUsername)
