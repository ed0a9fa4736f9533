package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = LocalRepository(application.applicationContext)

    // ── Guide state ───────────────────────────────────────────────────────────
    private val epg = mutableStateListOf<EpgProgramme>()
    private val programmingNowNextMap = mutableStateMapOf<String, NowNext>()
    var programmingLoading by mutableStateOf(false)
        private set

    private var epgLookupSize = 0
    private var epgLookup: Map<String, List<EpgProgramme>> = emptyMap()

    // Rebuilds the channel-key index only when the number of EPG entries has changed.
    private fun ensureEpgLookup() {
        val size = epg.size
        if (epgLookupSize == size) return

        val lookup = mutableMapOf<String, MutableList<EpgProgramme>>()
        epg.forEach { programme ->
            val keys = linkedSetOf<String>()
            // The raw id and the normalized forms use different prefixes, so they never collide.
            // The set stops a programme whose id and name normalize alike from being added twice
            // to one key.
            programme.channelId.trim().lowercase(Locale.getDefault()).takeIf { it.isNotBlank() }?.let { keys += "id:$it" }
            normalizeEpgKey(programme.channelId).takeIf { it.isNotBlank() }?.let { keys += "n:$it" }
            normalizeEpgKey(programme.channelName).takeIf { it.isNotBlank() }?.let { keys += "n:$it" }
            keys.forEach { key ->
                lookup.getOrPut(key) { mutableListOf() }.add(programme)
            }
        }
        // Within each key, entries with the same channel, start and title are kept once, then
        // ordered by start time.
        epgLookup = lookup.mapValues { (_, entries) ->
            entries
                .distinctBy { "${it.channelId}|${it.startMillis}|${it.title}" }
                .sortedBy { it.startMillis }
        }
        epgLookupSize = size
    }

    // Strips accents, quality/country tags and punctuation so channel ids and names match loosely.
    private fun normalizeEpgKey(value: String): String {
        // Example: "SIC Notícias HD" becomes "sic noticias hd", then "sic noticias", then
        // "sicnoticias". Tags are removed before punctuation, while the word boundaries still
        // separate them.
        return Normalizer.normalize(value.lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace(Regex("""\p{Mn}+"""), "")
            .replace(Regex("""\b(hd|fhd|uhd|4k|hevc|h265|sd|pt|portugal)\b"""), "")
            .replace(Regex("""[^a-z0-9]+"""), "")
            .trim()
    }

    private suspend fun saveProcessedEpgSnapshot(username: String) {
        if (username.isBlank() || programmingNowNextMap.isEmpty()) return
        val rawUpdatedAt = repo.userCachedEpgUpdatedAt(username)
        // The snapshot is tied to the raw cache timestamp, so without a cached raw EPG nothing is
        // saved.
        if (rawUpdatedAt <= 0L) return
        // The state map is copied here, before switching to the IO thread.
        val snapshot = programmingNowNextMap.toMap()
        withContext(Dispatchers.IO) {
            repo.saveUserProcessedEpgSnapshot(username, snapshot, rawUpdatedAt)
        }
    }

    private suspend fun loadProcessedEpgSnapshot(username: String): Boolean {
        if (username.isBlank()) return false
        val rawUpdatedAt = withContext(Dispatchers.IO) { repo.userCachedEpgUpdatedAt(username) }
        if (rawUpdatedAt <= 0L) return false
        val snapshot = withContext(Dispatchers.IO) {
            repo.loadUserProcessedEpgSnapshot(username, rawUpdatedAt)
        }
        // An empty snapshot counts as not loaded and leaves the current guide state unchanged.
        if (snapshot.isEmpty()) return false
        applyProcessedEpgSnapshot(snapshot)
        return true
    }

    var guideEntryFilterGroup by mutableStateOf("")
        private set
    var guideSelectedGroup by mutableStateOf("")
    var guideSelectedChannelId by mutableStateOf("")
    // Scroll positions of the guide's category and channel lists.
    var guideCategoryScrollIndex by mutableStateOf(0)
    var guideCategoryScrollOffset by mutableStateOf(0)
    var guideChannelScrollIndex by mutableStateOf(0)
    var guideChannelScrollOffset by mutableStateOf(0)

    fun saveGuideScrollState(
        categoryIndex: Int, categoryOffset: Int,
        channelIndex: Int, channelOffset: Int
    ) {
        // Negative scroll values are stored as 0.
        guideCategoryScrollIndex = categoryIndex.coerceAtLeast(0)
        guideCategoryScrollOffset = categoryOffset.coerceAtLeast(0)
        guideChannelScrollIndex = channelIndex.coerceAtLeast(0)
        guideChannelScrollOffset = channelOffset.coerceAtLeast(0)
        repo.saveGuidePosition(
            guideSelectedGroup, guideSelectedChannelId,
            guideCategoryScrollIndex, guideCategoryScrollOffset,
            guideChannelScrollIndex, guideChannelScrollOffset
        )
    }

    fun saveGuideSelection() {
        repo.saveGuidePosition(
            guideSelectedGroup, guideSelectedChannelId,
            guideCategoryScrollIndex, guideCategoryScrollOffset,
            guideChannelScrollIndex, guideChannelScrollOffset
        )
    }

    fun selectGuideCategory(group: String) {
        // Reselecting the current category does nothing and skips the save.
        if (guideSelectedGroup == group) return
        guideSelectedGroup = group
        // Changing category clears the channel and its scroll, so neither carries over into the
        // new group.
        guideSelectedChannelId = ""
        guideChannelScrollIndex = 0
        guideChannelScrollOffset = 0
        saveGuideSelection()
    }

    fun selectGuideChannel(channelId: String) {
        if (guideSelectedChannelId == channelId) return
        guideSelectedChannelId = channelId
        saveGuideSelection()
    }
}
