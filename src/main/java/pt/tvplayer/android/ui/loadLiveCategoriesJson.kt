package pt.tvplayer.android.ui

import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

/** Carrega o JSON cru das categorias Live. */
suspend fun loadLiveCategoriesJson(auth: AuthResult, user: String, pass: String): String =
    TextLoader.load(XtreamAuth.apiUrl(auth.baseUrl, user, pass, "get_live_categories"))
