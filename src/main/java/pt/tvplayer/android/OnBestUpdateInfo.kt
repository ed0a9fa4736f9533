package pt.tvplayer.android

/**
 * An update newer than the installed app, as read from the update manifest.
 */
data class OnBestUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val mandatory: Boolean,
    val notes: String
)
