/*
 * Runs the fast authentication path, XtreamAuth.authenticateFast, for a saved profile against a
 * preferred server, with the credentials trimmed the same way as in StartupAuthenticator.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamAuth

internal class StartupFastAuthenticator(
    private val preferredServer: String,
    private val profile: LocalRepository.LoginProfile,
) {
    /**
     * Only the username and password are trimmed; preferredServer is passed on unchanged, so any
     * whitespace in it reaches authenticateFast.
     */
    suspend operator fun invoke(scope: CoroutineScope): AuthResult {
        return XtreamAuth.authenticateFast(
            preferredServer,
            profile.username.trim(),
            profile.password.trim(),
        )
    }
}
