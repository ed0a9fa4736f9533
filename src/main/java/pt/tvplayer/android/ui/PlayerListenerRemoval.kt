/*
 * Compose effect result that removes the given PlayerListener from its ExoPlayer when the effect
 * is disposed.
 */
package pt.tvplayer.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerRemoval(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
        override fun dispose() {
            player.removeListener(listener)
        }
    }
