/*
 * Suspends until loadInternalEpg finishes and discards any result; its exceptions still propagate.
 */
package pt.tvplayer.android.ui

suspend fun TVPlayerViewModel.loadInternalEpgOnly() { loadInternalEpg() }
