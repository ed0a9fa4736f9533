/*
 * Compose effect result that, on disposal, passes its player to OnBestPlaybackRegistry.release.
 */
package pt.tvplayer.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlaybackRelease(
    private val player: ExoPlayer,
) : DisposableEffectResult {
            override fun dispose() {
                OnBestPlaybackRegistry.release(player)
            }
        }
