package pt.tvplayer.android.ui

import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

/** Carrega o JSON cru da lista de séries. */
suspend fun loadSeriesJson(auth: AuthResult, user: String, pass: String): String =
    TextLoader.load(XtreamAuth.apiUrl(auth.baseUrl, user, pass, "get_series"))
