/*
 * Returns the cached playlist text held by the view model's repository.
 */
package pt.tvplayer.android.ui

fun loadCachedPlaylistText(viewModel: TVPlayerViewModel): String =
    viewModel.repo.loadCachedPlaylist()
