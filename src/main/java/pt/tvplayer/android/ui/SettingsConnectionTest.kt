package pt.tvplayer.android.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Runs the Settings connection test through [testOnBestConnection] with the screen's connection state holders.
 */
internal suspend fun settingsConnectionTest(
    context: Context,
    model: TVPlayerViewModel,
    connectionChecking: MutableState<Boolean>,
    internetConnected: MutableState<Boolean>,
    connectionType: MutableState<String>,
    serverConnected: MutableState<Boolean>,
    serverLatencyMs: MutableLongState,
    lastConnectionCheck: MutableState<String>,
) = testOnBestConnection(
    context, model, connectionChecking, internetConnected, connectionType, serverConnected, serverLatencyMs, lastConnectionCheck,
)
