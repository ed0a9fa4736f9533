/*
 * Saves each emitted channel list scroll position (index, offset) in the view model and passes the
 * stored category list position back unchanged.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.flow.FlowCollector

internal class GuideChannelScrollCollector(
    private val vm: TVPlayerViewModel
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        vm.saveGuideScrollState(
            vm.guideCategoryScrollIndex,
            vm.guideCategoryScrollOffset,
            index,
            offset
        )
    }
}
