package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.XmlTvParser

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = LocalRepository(application)
    private val channels = SnapshotStateList<Channel>()
    private val internalProgrammingNowNextMap = SnapshotStateMap<String, NowNext>()
    private val internalProgrammingPreviousMap = SnapshotStateMap<String, List<EpgProgramme>>()
    private val internalProgrammingFutureMap = SnapshotStateMap<String, List<EpgProgramme>>()

    // Downloads and parses the global EPG; any failure yields an empty list.
    private suspend fun loadGlobalEpgPrograms(): List<EpgProgramme> {
        val url = globalEpgUrl.trim()
        if (url.isBlank()) return emptyList()

        return runCatching {
            // Network read on IO and XML parsing on Default; any exception from either ends in the
            // empty list.
            val xml = withContext(Dispatchers.IO) { URL(url).readText() }
            withContext(Dispatchers.Default) { XmlTvParser.parseProgrammes(xml) }
        }.getOrDefault(emptyList())
    }

    // Adds global programmes not already present in the server list, keyed by channel, start and title.
    private fun mergeEpg(
        serverPrograms: List<EpgProgramme>,
        globalPrograms: List<EpgProgramme>
    ): List<EpgProgramme> {
        if (serverPrograms.isEmpty()) return globalPrograms
        if (globalPrograms.isEmpty()) return serverPrograms

        val result = serverPrograms.toMutableList()
        val keys = serverPrograms
            .map { "${it.channelId.lowercase()}|${it.startMillis}|${it.title.lowercase()}" }
            .toHashSet()
        for (programme in globalPrograms) {
            // Channel and title are compared case-insensitively, so "BBC1|100|News" and
            // "bbc1|100|news" count as the same programme.
            val key = "${programme.channelId.lowercase()}|${programme.startMillis}|${programme.title.lowercase()}"
            if (!keys.contains(key)) {
                result.add(programme)
                // Recording the key also drops later duplicates inside the global list itself;
                // duplicates already in the server list are kept.
                keys.add(key)
            }
        }

        // Stable sort, so a server programme sharing a start time with a global one stays ahead of
        // it.
        return result.sortedBy { it.startMillis }
    }

    /**
     * Refills the list in chunks, yielding between them so other coroutines on the same dispatcher
     * can run; observers may see the list empty or partly filled. chunkSize must be positive, as
     * zero never advances the index. For example, 1000 items are added as 400, 400 and 200.
     */
    private suspend fun <T> replaceStateList(
        target: SnapshotStateList<T>,
        items: List<T>,
        chunkSize: Int = 400
    ) {
        target.clear()
        var index = 0
        while (index < items.size) {
            val end = (index + chunkSize).coerceAtMost(items.size)
            target.addAll(items.subList(index, end))
            index = end
            yield()
        }
    }

    companion object {
        private const val INTERNAL_TV_LOCAL_GROUP = "__ONBEST_INTERNAL_TV__"
        private const val INTERNAL_RADIOS_LOCAL_GROUP = "__ONBEST_INTERNAL_RADIOS__"
        private const val INTERNAL_BEACHCAM_LOCAL_GROUP = "__ONBEST_INTERNAL_BEACHCAM__"
        private const val INTERNAL_TV_LABEL = "TV\u1d40\u1d30\u1d40"
        private const val INTERNAL_RADIOS_LABEL = "R\u00c1DIOS\u1d40\u1d30\u1d40"
        private const val INTERNAL_BEACHCAM_LABEL = "BEACHCAM\u1d40\u1d30\u1d40"
    }

    private val INTERNAL_M3U_URL: String
        get() = "https://iptv-provider.example/iptv"

    private val INTERNAL_EPG_URL: String
        get() = "https://iptv-provider.example/epg"

    // Lowercases, strips diacritics and removes everything but letters and digits.
    private fun normalizeInternalGroup(value: String): String =
        Normalizer.normalize(value.trim().lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .replace("[^a-z0-9]+".toRegex(), "")

    private fun canonicalInternalGroup(value: String): String? = when (normalizeInternalGroup(value)) {
        "tv" -> INTERNAL_TV_LOCAL_GROUP
        "radios" -> INTERNAL_RADIOS_LOCAL_GROUP
        "beachcam" -> INTERNAL_BEACHCAM_LOCAL_GROUP
        else -> null
    }

    private fun isInternalChannel(channel: Channel): Boolean =
        channel.id.startsWith("internal|")

    // Internal groups get a display label only when internal channels actually use that group.
    fun displayCategoryName(group: String): String {
        // Only channels with the "internal|" id prefix qualify; a user group spelled the same
        // keeps its raw name.
        val hasInternalChannels = channels.any { isInternalChannel(it) && it.group.equals(group, ignoreCase = true) }
        if (!hasInternalChannels) return group
        return when (group) {
            INTERNAL_TV_LOCAL_GROUP -> INTERNAL_TV_LABEL
            INTERNAL_RADIOS_LOCAL_GROUP -> INTERNAL_RADIOS_LABEL
            INTERNAL_BEACHCAM_LOCAL_GROUP -> INTERNAL_BEACHCAM_LABEL
            else -> group
        }
    }

    private fun internalM3uCacheFile(): File = File(getApplication<Application>().filesDir, "onbest_internal_tv_cache.m3u")

    private fun internalEpgCacheFile(): File = File(getApplication<Application>().filesDir, "onbest_internal_epg_cache.xml")

    private fun applyInternalProgrammingXml(file: File) {
        val (parsedNowNext, parsedPrevious) = XmlTvParser.parseGuideWindow(file, maxHours = 48)

        val parsedFuture = XmlTvParser.parseFutureProgrammes(file, maxDays = 12)

        // Results are built in local maps first so the state maps change only after parsing has
        // finished.
        val normalizedNowNext = LinkedHashMap<String, NowNext>()
        val normalizedPrevious = LinkedHashMap<String, List<EpgProgramme>>()
        val normalizedFuture = LinkedHashMap<String, List<EpgProgramme>>()

        // Each entry is stored under its raw key and under its channel names, all normalised.
        parsedNowNext.forEach { (rawKey, value) ->
            val aliases = listOf(rawKey, value.now?.channelName.orEmpty(), value.next?.channelName.orEmpty())
            aliases
                .map(::normalizeProgrammingKey)
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { normalizedNowNext[it] = value }
        }

        parsedPrevious.forEach { (rawKey, value) ->
            val aliases = listOf(rawKey, value.firstOrNull()?.channelName.orEmpty())
            aliases
                .map(::normalizeProgrammingKey)
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { normalizedPrevious[it] = value }
        }

        parsedFuture.entries.forEach { (rawKey, value) ->
            val aliases = listOf(rawKey, value.firstOrNull()?.channelName.orEmpty())
            aliases
                .map(::normalizeProgrammingKey)
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { normalizedFuture[it] = value }
        }

        internalProgrammingNowNextMap.clear()
        internalProgrammingNowNextMap.putAll(normalizedNowNext)
        internalProgrammingPreviousMap.clear()
        internalProgrammingPreviousMap.putAll(normalizedPrevious)
        internalProgrammingFutureMap.clear()
        internalProgrammingFutureMap.putAll(normalizedFuture)
        // Only the now/next map is persisted; previous and future programmes stay in memory.
        repo.saveInternalProcessedEpgSnapshot(internalProgrammingNowNextMap.toMap())
    }

}
