/*
 * Handles a key press on a guide category. On a confirm key going down, it selects the category
 * and that category's first channel. It then scrolls the channel list to the top and focuses the
 * selected channel.
 */
package pt.tvplayer.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlinx.coroutines.launch
import pt.tvplayer.android.data.Channel

internal class GuideCategoryKeyHandler(
    private val allVisibleChannels: List<Channel>,
    private val vm: TVPlayerViewModel,
    private val group: String,
    private val channelListState: LazyListState,
    private val selectedChannelFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // Only key-down events are handled, so each press acts once and key-up events pass through
        // unhandled.
        if (event.action != android.view.KeyEvent.ACTION_DOWN) return false
        // Confirm keys: D-pad center, Enter and numpad Enter
        val isOk = event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
            event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
        if (!isOk) return false
        val channelsInGroup = allVisibleChannels
            .filter { channel -> channel.group.ifBlank { "Outros" } == group }
        vm.selectGuideCategory(group)
        // If the group has no channels, no channel is selected.
        channelsInGroup.firstOrNull()?.let { vm.selectGuideChannel(it.id) }
        CoroutineScope(AndroidUiDispatcher.Main).launch {
            channelListState.scrollToItem(0)
            // Waiting one frame lets the scrolled list lay out before focus is requested, and a
            // failed request is ignored.
            withFrameNanos { }
            runCatching { selectedChannelFocus.requestFocus() }
        }
        return true
    }
}
