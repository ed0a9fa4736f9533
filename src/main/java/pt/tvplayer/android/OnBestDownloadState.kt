/*
 * Immutable snapshot of an update download, passed to the UI callback.
 */
package pt.tvplayer.android

data class OnBestDownloadState(
    val active: Boolean,
    val progress: Int,
    val message: String,
    val failed: Boolean = false
)
