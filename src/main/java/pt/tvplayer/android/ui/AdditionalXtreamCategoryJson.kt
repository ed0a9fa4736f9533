/*
 * Downloads the raw live-category JSON for an authenticated account and builds the player API URL
 * from the base URL held in the AuthResult.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal class AdditionalXtreamCategoryJson(
    private val auth: AuthResult,
    private val user: String,
    private val pass: String,
) {
    /**
     * The action get_live_categories selects the category listing, and the response text is
     * returned without being parsed.
     */
    suspend operator fun invoke(scope: CoroutineScope): String {
        return TextLoader.load(
            XtreamAuth.apiUrl(
                auth.baseUrl,
                user,
                pass,
                "get_live_categories",
            )
        )
    }
}
