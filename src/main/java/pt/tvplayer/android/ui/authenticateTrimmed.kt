package pt.tvplayer.android.ui

import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamAuth

/** Authenticates with surrounding whitespace stripped from the username and password. */
internal suspend fun authenticateTrimmed(
    server: String,
    username: String,
    password: String,
): AuthResult = XtreamAuth.authenticate(server, username.trim(), password.trim())
