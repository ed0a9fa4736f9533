/*
 * Copies ExoPlayer events into Compose state holders so the UI can react to playback, stalls and
 * track changes. Buffering and not-playing periods get wall-clock start stamps, with zero meaning
 * "not set", so only the first event of a stall records a time. Real playback clears both stamps,
 * the message and the reconnect counters. Ended playback and player errors both go through
 * requestReconnect with the same shared candidate and reconnect states, differing only in the
 * isErrorRecovery flag.
 */
package pt.tvplayer.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class PlayerListener(
    private val player: ExoPlayer,
    private val playbackState: MutableIntState,
    private val playbackMessage: MutableState<String>,
    private val notPlayingSince: MutableLongState,
    private val bufferingSince: MutableLongState,
    private val candidates: List<String>,
    private val reconnectPending: MutableState<Boolean>,
    private val candidateIndex: MutableIntState,
    private val reconnectAttempt: MutableIntState,
    private val reconnectGeneration: MutableIntState,
    private val radioAudioPlaying: MutableState<Boolean>,
    private val hasVideoTrack: MutableState<Boolean>,
) : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            playbackState.intValue = state
            when (state) {
                Player.STATE_READY -> {
                    playbackMessage.value = ""
                    // READY while not playing starts the not-playing timer, but only when no
                    // earlier stamp exists, so repeated READY reports keep the original start
                    // time.
                    if (!player.isPlaying && notPlayingSince.longValue == 0L) {
                        notPlayingSince.longValue = System.currentTimeMillis()
                    }
                }

                Player.STATE_BUFFERING -> {
                    // Keeps the first buffering start time; later BUFFERING reports leave it alone
                    // until onIsPlayingChanged(true) resets it to zero.
                    if (bufferingSince.longValue == 0L) {
                        bufferingSince.longValue = System.currentTimeMillis()
                    }
                }

                Player.STATE_ENDED -> {
                    requestReconnect(
                        candidates = candidates,
                        reconnectPending = reconnectPending,
                        candidateIndex = candidateIndex,
                        reconnectAttempt = reconnectAttempt,
                        playbackMessage = playbackMessage,
                        reconnectGeneration = reconnectGeneration,
                        isErrorRecovery = false,
                    )
                }

                else -> Unit
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Resetting reconnectAttempt, reconnectPending and both timestamps once playing starts
            // marks the stream as recovered.
            radioAudioPlaying.value = isPlaying
            if (isPlaying) {
                playbackMessage.value = ""
                reconnectAttempt.intValue = 0
                reconnectPending.value = false
                notPlayingSince.longValue = 0L
                bufferingSince.longValue = 0L
            }
        }

        /**
         * This is recomputed from scratch on each change, so a stream that drops its video group
         * sets hasVideoTrack back to false.
         */
        override fun onTracksChanged(tracks: Tracks) {
            // A video track counts only if at least one of its tracks is supported.
            hasVideoTrack.value = tracks.groups.any { group ->
                group.type == C.TRACK_TYPE_VIDEO &&
                    (0 until group.length).any { index -> group.isTrackSupported(index) }
            }
        }

        /**
         * Unlike STATE_ENDED, this path passes isErrorRecovery = true.
         */
        override fun onPlayerError(error: PlaybackException) {
            requestReconnect(
                candidates = candidates,
                reconnectPending = reconnectPending,
                candidateIndex = candidateIndex,
                reconnectAttempt = reconnectAttempt,
                playbackMessage = playbackMessage,
                reconnectGeneration = reconnectGeneration,
                isErrorRecovery = true,
            )
        }
    }
