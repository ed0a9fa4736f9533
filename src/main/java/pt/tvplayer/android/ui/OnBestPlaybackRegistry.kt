/*
 * Keeps a process-wide set of ExoPlayer instances under the object's lock, so a new registration
 * tears down earlier players and callers can stop or release them all at once.
 */
package pt.tvplayer.android.ui

import androidx.media3.exoplayer.ExoPlayer

object OnBestPlaybackRegistry {
    private val players = mutableSetOf<ExoPlayer>()

    // Only one player is kept active: any previously registered players are released first.
    @Synchronized
    fun register(player: ExoPlayer): ExoPlayer {
        // Iterates over a copy, and runCatching keeps one failing player from halting the teardown
        // of the rest.
        players.toList().forEach { existing ->
            runCatching {
                existing.playWhenReady = false
                existing.stop()
                existing.clearMediaItems()
                existing.release()
            }
        }
        players.clear()
        players += player
        return player
    }

    @Synchronized
    fun release(player: ExoPlayer) {
        players -= player
        runCatching {
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
            player.release()
        }
    }

    @Synchronized
    fun stopAll() {
        // Players stay in the set and are not released; only release, releaseAll or register
        // remove them.
        players.forEach { player ->
            runCatching {
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
            }
        }
    }

    @Synchronized
    fun releaseAll() {
        // Copies first because release removes from the set during iteration; the synchronized
        // lock is reentrant, so the nested call doesn't block.
        players.toList().forEach(::release)
    }
}
