package pt.tvplayer.android.ui

import pt.tvplayer.android.network.OnBestRemoteConfig
import pt.tvplayer.android.network.OnBestRemoteMessage

/** Marks each message read remotely and returns the ids of those the server accepted. */
internal suspend fun markMessagesRead(
    messages: List<OnBestRemoteMessage>,
    model: TVPlayerViewModel,
): Set<String> =
    messages
        .filter { OnBestRemoteConfig.markMessageRead(model.deviceActivationCode, it.id) }
        .map { it.id }
        .toSet()
