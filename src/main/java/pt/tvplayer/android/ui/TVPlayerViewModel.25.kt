package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.VodDetails
import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.XtreamAuth

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    internal val repo: LocalRepository = LocalRepository(application)

    private val channels = mutableStateListOf<Channel>()
    private val vodProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()
    internal var sessionUsername: String = ""
    internal var sessionPassword: String = ""

    private val watchedVodIds = mutableStateListOf<Int>()
    private val watchedEpisodeIds = mutableStateListOf<Int>()
    private val episodeProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()

    private var parentalUnlockedLiveGroup: String? = null
    private var parentalUnlockedVodCategoryId: String? = null

    /**
     * Positions are clamped into 0..duration, so a seek past the end stores the duration itself.
     * At 90% or more the item joins the watched set, and below that it leaves it. For example,
     * 4,860,000 of 5,400,000 ms is exactly 0.90 and counts as watched.
     */
    fun saveVodPlaybackProgress(id: Int, positionMs: Long, durationMs: Long) {
        if (id <= 0 || sessionUsername.isBlank() || durationMs <= 0L) return
        val safePosition = positionMs.coerceIn(0L, durationMs)
        vodProgressState[id] = safePosition to durationMs
        repo.saveVodProgress(sessionUsername, id, safePosition, durationMs)
        val progress = safePosition.toDouble() / durationMs.toDouble()
        ensureWatchedLoaded()
        if (progress >= 0.90) {
            if (!watchedVodIds.contains(id)) {
                watchedVodIds.add(id)
                repo.saveWatchedIds(sessionUsername, "vod", watchedVodIds.toSet())
            }
        } else if (watchedVodIds.contains(id)) {
            watchedVodIds.remove(id)
            repo.saveWatchedIds(sessionUsername, "vod", watchedVodIds.toSet())
        }
    }

    /**
     * Keeps the stored duration and zeroes only the position, so the percent drops to 0 and the
     * play label goes back to the start state.
     */
    fun clearVodProgress(id: Int) {
        if (id <= 0 || sessionUsername.isBlank()) return
        val duration = vodProgress(id).second.coerceAtLeast(0L)
        vodProgressState[id] = 0L to duration
        repo.saveVodProgress(sessionUsername, id, 0L, duration)
        ensureWatchedLoaded()
        if (watchedVodIds.contains(id)) {
            watchedVodIds.remove(id)
            repo.saveWatchedIds(sessionUsername, "vod", watchedVodIds.toSet())
        }
    }

    /**
     * The floor of 1 keeps the zero-duration guard in saveVodPlaybackProgress from rejecting this
     * call. With no stored duration it saves 1 of 1 ms, which is 100%.
     */
    fun markVodCompleted(id: Int) {
        val duration = vodProgress(id).second.coerceAtLeast(1L)
        saveVodPlaybackProgress(id, duration, duration)
    }

    /**
     * Decided by the stored fraction alone, not by the watched-id set.
     */
    fun isVodWatched(id: Int): Boolean = vodProgressFraction(id) >= 0.90f

    fun vodPlayLabel(id: Int): String {
        val percent = vodProgressPercent(id)
        return when {
            percent >= 90 -> "VER NOVAMENTE"
            percent > 0 -> "CONTINUAR"
            else -> "VER AGORA"
        }
    }

    /**
     * Loads each id from the repository at most once. Without a session nothing is cached, so a
     * later call loads it again.
     */
    private fun ensureEpisodeProgressLoaded(id: Int) {
        if (id <= 0 || sessionUsername.isBlank() || episodeProgressState.containsKey(id)) return
        episodeProgressState[id] = repo.loadEpisodeProgress(sessionUsername, id)
    }

    fun episodeProgress(id: Int): Pair<Long, Long> {
        ensureEpisodeProgressLoaded(id)
        return episodeProgressState[id] ?: (0L to 0L)
    }


    fun episodeProgressFraction(id: Int): Float {
        val (position, duration) = episodeProgress(id)
        if (duration <= 0L) return 0f
        return (position.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0).toFloat()
    }

    fun episodeProgressPercent(id: Int): Int = (episodeProgressFraction(id) * 100f).toInt().coerceIn(0, 100)

    /**
     * A finished episode resumes from 0. With an unknown duration the stored position is returned
     * as it is.
     */
    fun episodeResumePosition(id: Int): Long {
        val (position, duration) = episodeProgress(id)
        if (duration <= 0L) return position.coerceAtLeast(0L)
        return if (position >= duration) 0L else position.coerceAtLeast(0L)
    }

    /**
     * Unlike VOD, an episode counts as watched only when the clamped position reaches the full
     * duration.
     */
    fun saveEpisodePlaybackProgress(id: Int, positionMs: Long, durationMs: Long) {
        if (id <= 0 || sessionUsername.isBlank() || durationMs <= 0L) return
        val safePosition = positionMs.coerceIn(0L, durationMs)
        episodeProgressState[id] = safePosition to durationMs
        repo.saveEpisodeProgress(sessionUsername, id, safePosition, durationMs)
        if (safePosition > 0L) markSelectedSeriesBeingWatched()
        ensureWatchedLoaded()
        if (safePosition >= durationMs) {
            if (!watchedEpisodeIds.contains(id)) {
                watchedEpisodeIds.add(id)
                repo.saveWatchedIds(sessionUsername, "episode", watchedEpisodeIds.toSet())
            }
        } else if (watchedEpisodeIds.contains(id)) {
            watchedEpisodeIds.remove(id)
            repo.saveWatchedIds(sessionUsername, "episode", watchedEpisodeIds.toSet())
        }
    }

    /**
     * A known duration overrides the watched set. So markEpisodeWatched has no visible effect on
     * an episode whose stored position is short of its duration.
     */
    fun isEpisodeWatched(id: Int): Boolean {
        ensureWatchedLoaded()
        val (position, duration) = episodeProgress(id)
        return if (duration > 0L) position >= duration else watchedEpisodeIds.contains(id)
    }

    fun markVodWatched(id: Int) {
        ensureWatchedLoaded()
        if (!watchedVodIds.contains(id)) {
            watchedVodIds.add(id)
            repo.saveWatchedIds(sessionUsername, "vod", watchedVodIds.toSet())
        }
    }

    fun markEpisodeWatched(id: Int) {
        ensureWatchedLoaded()
        if (!watchedEpisodeIds.contains(id)) {
            watchedEpisodeIds.add(id)
            repo.saveWatchedIds(sessionUsername, "episode", watchedEpisodeIds.toSet())
        }
    }

    fun seasonWatchedCount(items: List<EpisodeItem>): Int = items.count { isEpisodeWatched(it.id) }

    /**
     * The percent is truncated. For example, 1,000 of 3,000,000 ms gives 0 and does not count as
     * started.
     */
    fun seasonStartedCount(items: List<EpisodeItem>): Int = items.count { episodeProgressPercent(it.id) > 0 || isEpisodeWatched(it.id) }

    fun playEpisode(item: EpisodeItem) {
        markSelectedSeriesBeingWatched()
        setSelectedEpisode(item)
        go(Screen.SERIES_PLAYER)
    }

    fun seriesEpisodeUrl(item: EpisodeItem): String {
        val base = getPlaybackServer() ?: getLoggedInServer() ?: return ""
        return XtreamAuth.seriesStreamUrl(base, sessionUsername, sessionPassword, item.id, item.containerExtension)
    }

    fun clearParentalPendingVod() = setParentalPendingVod(null)

    /**
     * The category is unlocked before openVodDetails runs. Otherwise that call would find the item
     * still locked and park it as pending again. Only one unlocked scope is kept, so the live
     * group is reset.
     */
    fun unlockAndOpenPendingVod(pin: String): Boolean {
        val item = getParentalPendingVod() ?: return false
        if (!verifyParentalPin(pin)) return false
        setParentalUnlockedSession(true)
        parentalUnlockedVodCategoryId = item.categoryId
        parentalUnlockedLiveGroup = null
        setParentalPendingVod(null)
        openVodDetails(item)
        return true
    }

    fun openVodDetails(item: VodItem) {
        // The adult check applies only when a PIN is set. Without one, adult items open directly.
        if (isAdultVodCategoryId(item.categoryId) && hasParentalPin() && !isVodAdultUnlocked(item.categoryId)) {
            setParentalPendingVod(item)
            return
        }
        setSelectedVod(item)
        setVodDetailsLoading(false)
        setSelectedVodDetails(
            VodDetails(
                item.name,
                item.plot,
                item.genre,
                item.duration,
                item.releaseDate.ifBlank { item.added },
                item.rating,
                item.director,
                item.cast,
                "",
                item.streamIcon
            )
        )
        setMessage(null)
        setScreen(Screen.VOD_DETAILS)

        // Without a server or a session user, only the basic details are shown and loading stays
        // false.
        val base = getLoggedInServer()
        if (base != null && sessionUsername.isNotBlank()) {
            setVodDetailsLoading(true)
            // Shows the basic details at once, then replaces them with the enriched ones if they load.
            viewModelScope.launch {
                // A failed fetch or a null result leaves the basic details in place. Loading is
                // cleared either way.
                runCatching {
                    val json = withContext(Dispatchers.IO) { fetchEnrichedJson(base, item) }
                    withContext(Dispatchers.Default) { buildEnrichedDetails(json, item) }
                }.onSuccess { enriched -> enriched?.let { setSelectedVodDetails(it) } }
                setVodDetailsLoading(false)
            }
        }
    }

    fun playSelectedVod() {
        getSelectedVod() ?: return
        go(Screen.VOD_PLAYER)
    }

    fun playVod(item: VodItem) {
        setSelectedVod(item)
        go(Screen.VOD_PLAYER)
    }

    fun vodUrl(item: VodItem): String {
        // Uses the playback server first and falls back to the login server. With neither it
        // returns an empty URL.
        val base = getPlaybackServer() ?: getLoggedInServer() ?: return ""
        return XtreamAuth.vodStreamUrl(base, sessionUsername, sessionPassword, item.id, item.containerExtension)
    }

    /**
     * Channels without a positive stream id are left out even when catch-up is enabled.
     */
    fun catchupChannels(): List<Channel> = channels.filter { it.catchupEnabled && it.streamId > 0 }

    private fun firstEpgListingSummary(raw: String): String {
        if (raw.isBlank()) return "Primeiro epg_listing: vazio"
        return try {
            val root = JSONObject(raw.trim())
            val listings = root.optJSONArray("epg_listings")
            if (listings == null || listings.length() == 0) return "Primeiro epg_listing: inexistente"
            val first = listings.optJSONObject(0) ?: return "Primeiro epg_listing: não é objeto JSON"
            val keys = mutableListOf<String>()
            val it = first.keys()
            while (it.hasNext()) keys.add(it.next())
            // Sorting gives a stable key order between responses.
            keys.sort()
            buildString {
                appendLine("Primeiro epg_listing:")
                keys.forEach { key ->
                    var value = when (val raw = first.opt(key)) {
                        null, JSONObject.NULL -> "null"
                        else -> raw.toString()
                    }
                    // Hide the session credentials in the listed values.
                    if (sessionUsername.isNotBlank()) value = value.replace(sessionUsername, "***", ignoreCase = true)
                    // The username is masked without regard to case, and the password only on an
                    // exact-case match.
                    if (sessionPassword.isNotBlank()) value = value.replace(sessionPassword, "***")
                    // Each value is cut to 180 characters to keep the summary short.
                    appendLine("$key = ${value.take(180)}")
                }
            }.trimEnd()
        } catch (e: Exception) {
            "Primeiro epg_listing: erro ao interpretar (${e.javaClass.simpleName})"
        }
    }

    private fun jsonShapeSummary(raw: String): String {
        if (raw.isBlank()) return "vazio"
        return runCatching {
            val text = raw.trim()
            when {
                text.startsWith("{") -> {
                    val obj = JSONObject(text)
                    // Only the first 12 keys are listed.
                    val keys = obj.keys().asSequence().take(12).toList()
                    // The counts appear only when these keys hold arrays.
                    val listingCount = obj.optJSONArray("epg_listings")?.length()
                    val dataCount = obj.optJSONArray("data")?.length()
                    buildString {
                        append("JSON objeto")
                        append(" | chaves=")
                        append(if (keys.isEmpty()) "(nenhuma)" else keys.joinToString(","))
                        if (listingCount != null) append(" | epg_listings=$listingCount")
                        if (dataCount != null) append(" | data=$dataCount")
                    }
                }
                text.startsWith("[") -> {
                    val arr = JSONArray(text)
                    "JSON lista | itens=${arr.length()}"
                }
                else -> "resposta não JSON | ${text.take(80)}"
            }
        }.getOrElse { "resposta recebida mas JSON inválido | ${raw.trim().take(80)}" }
    }

}
