/*
 * Holds a base URL and credentials so that one suspend call authenticates them through
 * XtreamAuth.authenticate and returns its AuthResult as is.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamAuth

internal class AdditionalXtreamAuthenticator(
    private val base: String,
    private val user: String,
    private val pass: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): AuthResult {
        return XtreamAuth.authenticate(base, user, pass)
    }
}
