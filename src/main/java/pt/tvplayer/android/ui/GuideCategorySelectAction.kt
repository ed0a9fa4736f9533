/*
 * Runs when a guide category is clicked and does the same as the confirm-key path. It selects the
 * category and its first channel, scrolls the channel list to item 0, then focuses the selected
 * channel.
 */
package pt.tvplayer.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlinx.coroutines.launch
import pt.tvplayer.android.data.Channel

internal class GuideCategorySelectAction(
    private val allVisibleChannels: List<Channel>,
    private val vm: TVPlayerViewModel,
    private val group: String,
    private val channelListState: LazyListState,
    private val selectedChannelFocus: FocusRequester
) : () -> Unit {
    override fun invoke() {
        val channelsInGroup = allVisibleChannels
            .filter { channel -> channel.group.ifBlank { "Outros" } == group }
        vm.selectGuideCategory(group)
        channelsInGroup.firstOrNull()?.let { vm.selectGuideChannel(it.id) }
        CoroutineScope(AndroidUiDispatcher.Main).launch {
            channelListState.scrollToItem(0)
            // One frame passes so the list is laid out before focus is requested, and runCatching
            // swallows a failed request.
            withFrameNanos { }
            runCatching { selectedChannelFocus.requestFocus() }
        }
    }
}
