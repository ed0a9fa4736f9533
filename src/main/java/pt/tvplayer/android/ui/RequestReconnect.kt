package pt.tvplayer.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Moves to the next candidate URL (wrapping to the first) and bumps the generation; StreamPlayer
 * watches the generation and prepares the new URL after a short delay, then clears
 * reconnectPending. While it is pending, further calls do nothing, so an error followed by an
 * ended state schedules one reconnect only.
 */
internal fun requestReconnect(
    candidates: List<String>,
    reconnectPending: MutableState<Boolean>,
    candidateIndex: MutableIntState,
    reconnectAttempt: MutableIntState,
    playbackMessage: MutableState<String>,
    reconnectGeneration: MutableIntState,
    isErrorRecovery: Boolean,
) {
    if (reconnectPending.value || candidates.isEmpty()) return
    reconnectPending.value = true
    candidateIndex.intValue = (candidateIndex.intValue + 1) % candidates.size
    reconnectAttempt.intValue += 1
    val reason = if (isErrorRecovery) "Erro na reprodução" else "Transmissão interrompida"
    playbackMessage.value = "$reason. A religar (tentativa ${reconnectAttempt.intValue})..."
    reconnectGeneration.intValue += 1
}
