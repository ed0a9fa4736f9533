package pt.tvplayer.android.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Scroll the focused [BringIntoViewRequester] after a short delay.
 */
internal suspend fun bringIntoViewAfter150Ms(requester: BringIntoViewRequester) {
    // Unlike the 35 ms variant, exceptions from bringIntoView propagate to the calling coroutine.
    delay(150L)
    requester.bringIntoView()
}
