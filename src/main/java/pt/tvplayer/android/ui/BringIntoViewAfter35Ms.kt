package pt.tvplayer.android.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Scroll the focused [BringIntoViewRequester] after a very short delay, ignoring any failure.
 */
internal suspend fun bringIntoViewAfter35Ms(requester: BringIntoViewRequester) {
    // The 35 ms wait lets focus and layout settle before the scroll request.
    delay(35L)
    // Any exception from bringIntoView is swallowed, so a failed scroll never reaches the caller.
    runCatching { requester.bringIntoView() }
}
