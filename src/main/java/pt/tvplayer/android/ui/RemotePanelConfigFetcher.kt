/*
 * Fetches the remote panel configuration using the view model's device activation code and returns
 * the OnBestRemoteConfig result unchanged.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import pt.tvplayer.android.network.OnBestRemoteConfig
import pt.tvplayer.android.network.OnBestRemoteConfigResult

internal class RemotePanelConfigFetcher(
    private val model: TVPlayerViewModel,
) {
    /**
     * The activation code is read when invoke runs, so a change made after construction is picked
     * up.
     */
    suspend operator fun invoke(scope: CoroutineScope): OnBestRemoteConfigResult {
        return OnBestRemoteConfig.fetch(model.deviceActivationCode)
    }
}
