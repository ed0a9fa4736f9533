package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    val repo = LocalRepository(application)
    var sessionUsername: String = ""
        private set

    private val programmingNowNextMap = SnapshotStateMap<String, NowNext>()
    private val internalProgrammingNowNextMap = SnapshotStateMap<String, NowNext>()
    private val internalProgrammingFutureMap = SnapshotStateMap<String, List<EpgProgramme>>()
    private val directXtreamNowNextMap = SnapshotStateMap<String, NowNext>()
    private val directXtreamFutureMap = SnapshotStateMap<String, List<EpgProgramme>>()
    private val directXtreamWindowMap = SnapshotStateMap<Int, List<EpgProgramme>>()
    private val directXtreamEpgUpdatedAt = SnapshotStateMap<Int, Long>()
    private val directXtreamEpgLoading = SnapshotStateMap<Int, Boolean>()
    private val DIRECT_EPG_MAX_AGE_MS: Long
    private val programmingFutureMap = SnapshotStateMap<String, List<EpgProgramme>>()

    companion object

    fun requestDirectXtreamEpg(channel: Channel) {
        val baseUrl = playbackServer ?: loggedInServer
        if (baseUrl == null) return
        if (sessionUsername.isBlank()) return
        if (channel.streamId <= 0) return

        // The saved window is loaded before the age and loading checks, so stored programmes show
        // even when no fetch starts.
        loadSavedDirectEpgWindow(channel)

        val now = System.currentTimeMillis()
        // A stream never fetched counts as updated at 0, so its first request passes the age
        // check.
        val lastUpdated = directXtreamEpgUpdatedAt[channel.streamId] ?: 0L
        if (now - lastUpdated < DIRECT_EPG_MAX_AGE_MS) return
        if (directXtreamEpgLoading[channel.streamId] == true) return

        // The flag is set before launching, so repeat calls during a fetch stop at the check
        // above. It is cleared on both the empty-result and success paths.
        directXtreamEpgLoading[channel.streamId] = true
        viewModelScope.launch {
            var parsed = emptyList<EpgProgramme>()
            // Try the short EPG first and fall back to the full listing when it yields nothing.
            val shortRaw = withTimeoutOrNull(5_000L) {
                // Latin-1 is tried only when the UTF-8 load returns null. Both attempts share the
                // 5 s budget, and a timeout yields null.
                loadShortTextEpg(baseUrl, channel.streamId, sessionUsername, "UTF-8")
                    ?: loadShortTextEpg(baseUrl, channel.streamId, sessionUsername, "latin1")
            }

            if (!shortRaw.isNullOrBlank()) {
                // A parse failure counts as empty, which sends the request on to the full listing.
                parsed = runCatching {
                    withContext(Dispatchers.Default) {
                        buildDirectEpgWindowFromIptvEpg(shortRaw, channel.streamId)
                    }
                }.getOrElse { emptyList() }
            }
            if (parsed.isEmpty()) {
                val fullRaw = withTimeoutOrNull(6_000L) {
                    loadFullTextEpg(baseUrl, channel.streamId, sessionUsername, "UTF-8")
                        ?: loadFullTextEpg(baseUrl, channel.streamId, sessionUsername, "latin1")
                }
                if (!fullRaw.isNullOrBlank()) {
                    parsed = runCatching {
                        withContext(Dispatchers.Default) {
                            buildDirectEpgWindowFromIptvEpg(fullRaw, channel.streamId)
                        }
                    }.getOrElse { emptyList() }
                }
            }
            // The timestamp is left untouched here, so a failed or empty fetch can be retried on
            // the next request without waiting out the max age.
            if (parsed.isEmpty()) {
                directXtreamEpgLoading[channel.streamId] = false
                return@launch
            }

            val instant = System.currentTimeMillis()
            // Entries with the same start and title collapse to one. The same start with a
            // different title is kept.
            val ordered = parsed
                .distinctBy { "${it.startMillis}|${it.title}" }
                .sortedBy { it.startMillis }
            // The start is inclusive and the stop exclusive. At exactly 21:00, a 20:00–21:00 show
            // is no longer current.
            val current = ordered.firstOrNull { instant >= it.startMillis && instant < it.stopMillis }
            // Next is the first programme starting at or after the current one ends, or at or
            // after now when nothing is airing.
            val next = ordered.firstOrNull { it.startMillis >= (current?.stopMillis ?: instant) }
            val future = ordered
                .filter { it.startMillis > (current?.startMillis ?: instant) }
                .take(12)
            applyDirectEpgWindow(channel, ordered)
            withContext(Dispatchers.IO) {
                repo.saveDirectEpgWindow(sessionUsername, channel.streamId, ordered)
            }
            // The timestamp is stamped only after the window is applied and saved, and it
            // throttles refetches for this stream.
            directXtreamEpgUpdatedAt[channel.streamId] = instant
            directXtreamEpgLoading[channel.streamId] = false
        }
    }

    /**
     * Internal channels read only the internal map. Other channels try the in-memory window, then
     * the saved window, then the direct, general and internal maps.
     */
    fun programmingForChannel(channel: Channel): NowNext {
        if (isInternalChannel(channel)) {
            val keys = directEpgKeys(channel)
            val now = System.currentTimeMillis()
            keys.forEach { key ->
                internalProgrammingNowNextMap[key]?.validInternalValue(now)?.let { return it }
            }
            return NowNext()
        }
        if (channel.streamId > 0) {
            directXtreamWindowMap[channel.streamId]?.let { cached ->
                val nowNext = nowNextFromWindow(cached)
                if (nowNext.now != null || nowNext.next != null) return nowNext
            }
            val saved = repo.loadDirectEpgWindow(sessionUsername, channel.streamId)
            if (saved.isNotEmpty()) {
                // This caches the saved window in memory so later calls skip the repository.
                applyDirectEpgWindow(channel, saved)
                val savedNowNext = nowNextFromWindow(saved)
                if (savedNowNext.now != null || savedNowNext.next != null) return savedNowNext
            }
        }
        val keys = directEpgKeys(channel)
        val now = System.currentTimeMillis()
        keys.forEach { key ->
            directXtreamNowNextMap[key]?.validValue(now)?.let { return it }
        }
        keys.forEach { key ->
            programmingNowNextMap[key]?.validValue(now)?.let { return it }
        }
        keys.forEach { key ->
            internalProgrammingNowNextMap[key]?.validValue(now)?.let { return it }
        }
        return NowNext()
    }

    private fun NowNext.validInternalValue(now: Long): NowNext? {
        // When the stored now has ended but next is airing, next is returned as now. When neither
        // covers the given time, the result is null.
        this.now?.let { programme -> if (now in programme.startMillis until programme.stopMillis) return this }
        this.next?.let { programme -> if (now in programme.startMillis until programme.stopMillis) return NowNext(now = programme) }
        return null
    }

    private fun NowNext.validValue(now: Long): NowNext? {
        this.now?.let { programme -> if (now in programme.startMillis until programme.stopMillis) return this }
        this.next?.let { programme -> if (now in programme.startMillis until programme.stopMillis) return NowNext(now = programme) }
        return null
    }

    fun futureProgrammingForChannel(channel: Channel): List<EpgProgramme> {
        if (isInternalChannel(channel)) {
            val keys = directEpgKeys(channel)
            keys.forEach { key ->
                internalProgrammingFutureMap[key]?.let { return it }
            }
            return emptyList()
        }
        val now = System.currentTimeMillis()
        if (channel.streamId > 0) {
            // A saved window read here is not cached. An empty one falls through to the maps
            // below.
            val cached = directXtreamWindowMap[channel.streamId]
                ?: repo.loadDirectEpgWindow(sessionUsername, channel.streamId)
            if (cached.isNotEmpty()) {
                return cached
                    .filter { it.startMillis > now }
                    .sortedBy { it.startMillis }
                    .take(12)
            }
        }
        val keys = directEpgKeys(channel)
        keys.forEach { key ->
            directXtreamFutureMap[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        keys.forEach { key ->
            programmingFutureMap[key]?.let { return it }
        }
        keys.forEach { key ->
            internalProgrammingFutureMap[key]?.let { return it }
        }
        return emptyList()
    }
}
