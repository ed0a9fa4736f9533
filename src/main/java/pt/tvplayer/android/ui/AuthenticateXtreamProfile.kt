/*
 * Hands the base address, user name and password to XtreamAuth.authenticate and returns its
 * AuthResult unchanged.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamAuth

internal fun authenticateXtreamProfile(
    base: String,
    user: String,
    pass: String,
  ): AuthResult =
    XtreamAuth.authenticate(base, user, pass)
