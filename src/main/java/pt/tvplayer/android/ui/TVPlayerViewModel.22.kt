package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.XmlTvParser

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    internal val repo = LocalRepository(application)
    private val channels = mutableStateListOf<Channel>()
    internal var sessionUsername: String = ""
    private val programmingNowNextMap = mutableStateMapOf<String, NowNext>()
    private val internalProgrammingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val directXtreamNowNextMap = mutableStateMapOf<String, NowNext>()
    private val programmingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val programmingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    fun previousProgrammingForChannel(channel: Channel): List<EpgProgramme> {
        val providerKeys = listOf(channel.tvgId, channel.name, channel.id)
            .map(::normalizeProgrammingKey)
            .filter { it.isNotBlank() }
            .distinct()

        // Internal channels only read internal programming. Other channels try the provider map
        // first and fall back to the internal map. Keys are tried in order tvgId, name, id, and
        // the first hit wins.
        if (isInternalChannel(channel)) {
            providerKeys.forEach { key ->
                internalProgrammingPreviousMap[key]?.let { return it }
            }
            return emptyList()
        }

        val channelKeys = listOf(channel.tvgId, channel.name, channel.id)
            .map(::normalizeProgrammingKey)
            .filter { it.isNotBlank() }
            .distinct()
        channelKeys.forEach { key ->
            programmingPreviousMap[key]?.let { return it }
        }
        channelKeys.forEach { key ->
            internalProgrammingPreviousMap[key]?.let { return it }
        }
        return emptyList()
    }

    private fun warmDirectEpgForChannels(source: List<Channel>, limit: Int = 18) {
        source
            .asSequence()
            .filter { it.streamId > 0 }
            .distinctBy { it.streamId }
            .take(limit.coerceAtLeast(1))
            .forEach { requestDirectXtreamEpg(it) }
    }

    private fun warmDirectEpgProgressively(
        source: List<Channel>,
        maxChannels: Int = 120,
        batchSize: Int = 4,
        pauseMs: Long = 1800L,
    ) {
        // The candidates are fixed before launch, so later changes to the source list do not reach
        // a running warm-up.
        val candidates = source
            .asSequence()
            .filter { it.streamId > 0 }
            .distinctBy { it.streamId }
            .take(maxChannels.coerceAtLeast(1))
            .toList()
        if (candidates.isEmpty()) return
        viewModelScope.launch {
            // Batches run in order with a pause after each one, the last included: 120 channels in
            // batches of 4 make 30 batches and about 54 s at 1800 ms. The job is tied to
            // viewModelScope, so it stops when the ViewModel is cleared.
            candidates.asSequence().chunked(batchSize.coerceAtLeast(1)).forEach { chunk ->
                chunk.forEach { requestDirectXtreamEpg(it) }
                delay(pauseMs)
            }
        }
    }

    private fun warmStartupEpg() {
        if (getLoggedInServer() == null || channels.isEmpty()) return
        val selectedChannelId = repo.loadLastLiveChannel(sessionUsername)
        channels.firstOrNull { it.id == selectedChannelId }?.let { requestDirectXtreamEpg(it) }
        // With no saved guide group, the last watched channel's group is used. If that is blank
        // too, all channels seed the warm-up.
        val group = getGuideSelectedGroup().ifBlank {
            channels.firstOrNull { it.id == selectedChannelId }?.group.orEmpty()
        }
        val seedList = if (group.isNotBlank()) channels.filter { it.group == group } else channels.toList()
        warmDirectEpgForChannels(seedList, limit = 12)
        warmDirectEpgProgressively(seedList, maxChannels = 120)
    }

    fun openInternalProgramming(groupName: String) {
        if (
            groupName.equals("tv", ignoreCase = true) &&
            getActiveM3uProfileUrl().isNotBlank()
        ) {
            setGuideEntryFilterGroup("")
            val selectedGroup = getGuideSelectedGroup()
            // Reset the group when it is one of the internal sentinel groups or no longer exists.
            // It then becomes the first group, or empty when there are none.
            if (
                selectedGroup == "__ONBEST_INTERNAL_TV__" ||
                    selectedGroup == "__ONBEST_INTERNAL_RADIOS__" ||
                    selectedGroup == "__ONBEST_INTERNAL_BEACHCAM__" ||
                    selectedGroup !in groups()
            ) {
                setGuideSelectedGroup(groups().firstOrNull().orEmpty())
            }
            setGuideSelectedChannelId("")
            setGuideChannelScrollIndex(0)
            setGuideChannelScrollOffset(0)
            saveGuideSelection()
            openCurrentProgramming(clearEntryFilter = true)
            return
        }

        val canonical = canonicalInternalGroup(groupName)
        setGuideEntryFilterGroup(canonical.orEmpty())
        // When the name maps to no internal group, only the entry filter is cleared and the saved
        // guide selection is kept.
        if (canonical != null) {
            setGuideSelectedGroup(canonical)
            setGuideSelectedChannelId("")
            setGuideChannelScrollIndex(0)
            setGuideChannelScrollOffset(0)
            saveGuideSelection()
        }
        openCurrentProgramming(clearEntryFilter = false)
    }

    fun openCurrentProgramming(clearEntryFilter: Boolean = true) {
        if (clearEntryFilter) setGuideEntryFilterGroup("")
        setScreen(Screen.GUIDE)
        setMessage(null)
        val seedChannels = getGuideSelectedGroup()
            .takeIf { it.isNotBlank() }
            ?.let { selected -> channels.filter { it.group == selected } }
            ?: visibleLiveChannels()
        warmDirectEpgForChannels(seedChannels, limit = 16)
        warmDirectEpgProgressively(seedChannels, maxChannels = 120)
        // With nothing in memory, the cache is loaded. Otherwise the network is used only when the
        // user's cache is stale.
        if (programmingNowNextMap.isEmpty() && directXtreamNowNextMap.isEmpty()) {
            loadCurrentProgrammingFromCache()
        } else {
            if (!isUserEpgCacheFresh(sessionUsername)) {
                refreshUserEpgInBackground(sessionUsername, getConfig().epgUrl)
            }
        }
    }

    // Stores each channel's programming under every normalized key it may be looked up by.
    internal fun applyProgrammingXml(xml: String) {
        val (rawNowNext, rawPrevious) = XmlTvParser.parseGuideWindow(xml, previousLimit = 48)
        val rawFuture = XmlTvParser.parseFutureProgrammes(xml, futureLimit = 4)
        val normalizedNowNext = linkedMapOf<String, NowNext>()
        val normalizedPrevious = linkedMapOf<String, List<EpgProgramme>>()
        val normalizedFuture = linkedMapOf<String, List<EpgProgramme>>()
        rawNowNext.forEach { (channelId, nowNext) ->
            val keys = listOf(
                channelId,
                nowNext.now?.channelName.orEmpty(),
                nowNext.next?.channelName.orEmpty(),
            )
                .map(::normalizeProgrammingKey)
                .filter { it.isNotBlank() }
                .distinct()
            // When two channels share a normalized key, the one parsed later overwrites the
            // earlier.
            keys.forEach { key -> normalizedNowNext[key] = nowNext }
        }
        rawPrevious.forEach { (channelId, programmes) ->
            val keys = listOf(
                channelId,
                programmes.firstOrNull()?.channelName.orEmpty(),
            )
                .map(::normalizeProgrammingKey)
                .filter { it.isNotBlank() }
                .distinct()
            keys.forEach { key -> normalizedPrevious[key] = programmes }
        }
        rawFuture.forEach { (channelId, programmes) ->
            val keys = listOf(
                channelId,
                programmes.firstOrNull()?.channelName.orEmpty(),
            )
                .map(::normalizeProgrammingKey)
                .filter { it.isNotBlank() }
                .distinct()
            keys.forEach { key -> normalizedFuture[key] = programmes }
        }
        // Each map is replaced wholesale, so channels missing from the new XML lose their
        // programming.
        programmingNowNextMap.clear()
        programmingNowNextMap.putAll(normalizedNowNext)
        programmingPreviousMap.clear()
        programmingPreviousMap.putAll(normalizedPrevious)
        programmingFutureMap.clear()
        programmingFutureMap.putAll(normalizedFuture)
    }
}
