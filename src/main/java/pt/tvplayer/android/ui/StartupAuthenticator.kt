/*
 * Authenticates a saved login profile against the given server, first trimming surrounding
 * whitespace from the username and password.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamAuth

internal class StartupAuthenticator(
    private val server: String,
    private val profile: LocalRepository.LoginProfile,
) {
    /**
     * A profile stored as " user " logs in as "user", but the server string is passed on exactly
     * as given.
     */
    suspend operator fun invoke(scope: CoroutineScope): AuthResult {
        return XtreamAuth.authenticate(
            server,
            profile.username.trim(),
            profile.password.trim(),
        )
    }
}
