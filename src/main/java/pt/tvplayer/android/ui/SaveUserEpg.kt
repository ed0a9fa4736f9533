package pt.tvplayer.android.ui

/** Caches EPG XML for the given username. */
suspend fun saveUserEpg(model: TVPlayerViewModel, username: String, xml: String) {
    // Keyed by the username argument, not model.sessionUsername as saveDirectEpg uses.
    model.repo.saveUserCachedEpg(username, xml)
}
