/*
 * Returns the cached EPG text held by the view model's repository.
 */
package pt.tvplayer.android.ui

fun loadCachedEpgText(viewModel: TVPlayerViewModel): String =
    viewModel.repo.loadCachedEpg()
