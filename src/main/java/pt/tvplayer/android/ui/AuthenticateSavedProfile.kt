/*
 * Authenticates a saved login profile against the given server through XtreamAuth.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamAuth

/**
 * Trims both credentials first, so a stored " bob " is sent as "bob".
 */
internal suspend fun TVPlayerViewModel.authenticateSavedProfile(
    server: String,
    savedProfile: LocalRepository.LoginProfile,
): AuthResult = XtreamAuth.authenticate(server, savedProfile.username.trim(), savedProfile.password.trim())
