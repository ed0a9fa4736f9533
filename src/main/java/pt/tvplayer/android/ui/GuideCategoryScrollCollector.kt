/*
 * Saves each emitted category list scroll position (index, offset) in the view model and passes
 * the stored channel list position back unchanged.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.flow.FlowCollector

internal class GuideCategoryScrollCollector(
    private val vm: TVPlayerViewModel
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        vm.saveGuideScrollState(index, offset, vm.guideChannelScrollIndex, vm.guideChannelScrollOffset)
    }
}
