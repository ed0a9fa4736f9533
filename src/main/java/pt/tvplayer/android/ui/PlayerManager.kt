package pt.tvplayer.android.ui

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Makes the ExoPlayer instances used by StreamPlayer and holds the parental flag for the app
 * session (it outlives a view model, not the process).
 */
object PlayerManager {
    @Volatile
    private var parentalUnlockedForSession = false

    fun isParentalUnlockedForSession(): Boolean = parentalUnlockedForSession

    fun setParentalUnlockedForSession(unlocked: Boolean) {
        parentalUnlockedForSession = unlocked
    }

    // IPTV servers often redirect http <-> https, which DefaultHttpDataSource refuses by default.
    @OptIn(UnstableApi::class)
    fun create(context: Context): ExoPlayer {
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
        val dataSource = DefaultDataSource.Factory(context, http)
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build()
    }
}
