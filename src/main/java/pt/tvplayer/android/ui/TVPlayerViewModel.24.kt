package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesDetails
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodItem

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val VOD_PROGRESS_AUTOCLOSE_WATCHED_THRESHOLD = 0.90
    }

    private var trackedSeriesLoaded = false
    private val repo = LocalRepository(application)

    val vodItems = mutableStateListOf<VodItem>()
    val seriesItems = mutableStateListOf<SeriesItem>()
    val seriesCategories = mutableStateListOf<SeriesCategory>()
    val episodes = mutableStateListOf<EpisodeItem>()

    private var sessionUsername: String = ""

    val watchedVodIds = mutableStateListOf<Int>()
    val watchedEpisodeIds = mutableStateListOf<Int>()
    val vodFavoriteIds = mutableStateListOf<Int>()
    val seriesFavoriteIds = mutableStateListOf<Int>()
    val trackedSeriesIds = mutableStateListOf<Int>()
    /**
     * Each value holds (position, duration) for one movie id.
     */
    private val vodProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()

    fun filteredVod(query: String): List<VodItem> {
        val categoryFiltered = when (selectedVodCategory) {
            "Todos" -> vodItems.toList()
            "__FAVORITOS__" -> {
                ensureVodFavoritesLoaded()
                vodItems.filter { it.id in vodFavoriteIds }
            }
            else -> vodItems.filter { it.categoryId == selectedVodCategory }
        }
        return if (query.isBlank()) {
            categoryFiltered
        } else {
            categoryFiltered.filter { it.name.contains(query, ignoreCase = true) }
        }
    }
    fun seriesCategoryNames(): List<Pair<String, String>> = listOf("Todos" to "Todos", "__SERIES_FAVORITOS__" to "Favoritos") + seriesCategories.map { it.id to it.name }
    fun filteredSeries(query: String = ""): List<SeriesItem> {
        val categoryFiltered = when (selectedSeriesCategory) {
            "Todos" -> seriesItems.toList()
            "__SERIES_FAVORITOS__" -> {
                ensureSeriesFavoritesLoaded()
                seriesItems.filter { it.id in seriesFavoriteIds }
            }
            else -> seriesItems.filter { it.categoryId == selectedSeriesCategory }
        }
        return if (query.isBlank()) {
            categoryFiltered
        } else {
            categoryFiltered.filter { it.name.contains(query, ignoreCase = true) }
        }
    }

    fun openSeries(series: SeriesItem) {
        selectedSeries = series

        // The list item's own fields are shown until the full details are parsed.
        setSelectedSeriesDetails(
            SeriesDetails(
                name = series.name,
                plot = series.plot,
                rating = series.rating,
                cover = series.cover
            )
        )

        episodes.clear()
        setSeriesLoading(true)
        setScreen(Screen.SERIES_EPISODES)
        setMessage(null)

        // Without a server, the episodes screen stays open with the list item's details and no
        // episodes.
        val server = loggedInServer ?: run {
            setSeriesLoading(false)
            return
        }

        viewModelScope.launch {
            runCatching {
                val json = withContext(Dispatchers.IO) {
                    loadSeriesJson(server, this@TVPlayerViewModel, series)
                }

                val loadedEpisodes = withContext(Dispatchers.Default) {
                    parseEpisodes(json)
                }

                val details = withContext(Dispatchers.Default) {
                    parseSeriesDetails(series, json)
                }

                // The list is cleared again so the loaded episodes replace its contents rather
                // than being added after anything put there since the first clear.
                episodes.clear()
                episodes.addAll(loadedEpisodes)
                setSelectedSeriesDetails(details)
                refreshSelectedSeriesTrackingFromEpisodes()
            }.onFailure {
                setMessage("Não foi possível carregar toda a informação da série.")
            }
            // This runs after both success and failure, because runCatching keeps the exception
            // from leaving the coroutine.
            setSeriesLoading(false)
        }
    }

    fun playSeriesNow() {
        // Watched ids are loaded first so stored history counts in the choice.
        ensureWatchedLoaded()
        // This picks the first unwatched episode in season, then episode, order. If every episode
        // is watched, it falls back to the first one, and an empty list plays nothing.
        val episodeToPlay =
            episodes
                .sortedWith(compareBy<EpisodeItem> { it.seasonNumber }
                    .thenBy { it.episodeNumber })
                .firstOrNull { it.id !in watchedEpisodeIds }
                ?: episodes
                    .sortedWith(compareBy<EpisodeItem> { it.seasonNumber }
                        .thenBy { it.episodeNumber })
                    .firstOrNull()
        episodeToPlay?.let { playEpisode(it) }
    }

    private fun ensureTrackedSeriesLoaded() {
        // The flag is set only after a real load, so a call before the session has a username does
        // not block a later load.
        if (trackedSeriesLoaded || sessionUsername.isBlank()) return
        trackedSeriesIds.clear()
        trackedSeriesIds.addAll(repo.loadTrackedSeriesIds(sessionUsername))
        trackedSeriesLoaded = true
    }

    fun isSeriesBeingWatched(seriesId: Int): Boolean {
        ensureTrackedSeriesLoaded()
        return seriesId in trackedSeriesIds
    }

    private fun markSelectedSeriesBeingWatched() {
        val seriesId = selectedSeries?.id ?: return
        // Ids of zero or below are never tracked.
        if (seriesId <= 0 || sessionUsername.isBlank()) return
        ensureTrackedSeriesLoaded()
        if (seriesId !in trackedSeriesIds) {
            trackedSeriesIds.add(seriesId)
            repo.saveTrackedSeriesIds(sessionUsername, trackedSeriesIds.toSet())
        }
    }

    private fun refreshSelectedSeriesTrackingFromEpisodes() {
        if (episodes.isEmpty()) return
        // One episode with any progress or a watched mark counts the whole series as started.
        val hasStartedEpisode = episodes.any { episode ->
            episodeProgressPercent(episode.id) > 0 || isEpisodeWatched(episode.id)
        }
        if (hasStartedEpisode) {
            markSelectedSeriesBeingWatched()
        }
    }

    private fun ensureSeriesFavoritesLoaded() {
        if (sessionUsername.isBlank()) return
        // An empty list is read as "not loaded yet", so an account with no series favorites
        // queries the repository again on every call.
        if (seriesFavoriteIds.isEmpty()) {
            seriesFavoriteIds.addAll(repo.loadSeriesFavoriteIds(sessionUsername))
        }
    }

    fun isSeriesFavorite(id: Int): Boolean {
        ensureSeriesFavoritesLoaded()
        return id in seriesFavoriteIds
    }

    fun toggleSeriesFavorite(item: SeriesItem) {
        ensureSeriesFavoritesLoaded()
        if (item.id in seriesFavoriteIds) {
            seriesFavoriteIds.remove(item.id)
            setMessage("Série removida dos favoritos.")
        } else {
            seriesFavoriteIds.add(item.id)
            setMessage("Série adicionada aos favoritos.")
        }
        repo.saveSeriesFavoriteIds(sessionUsername, seriesFavoriteIds.toSet())
    }

    private fun ensureVodFavoritesLoaded() {
        if (sessionUsername.isBlank()) return
        // An empty list is read as "not loaded yet", so an account with no movie favorites queries
        // the repository again on every call.
        if (vodFavoriteIds.isEmpty()) {
            vodFavoriteIds.addAll(repo.loadVodFavoriteIds(sessionUsername))
        }
    }

    fun isVodFavorite(id: Int): Boolean {
        ensureVodFavoritesLoaded()
        return id in vodFavoriteIds
    }

    fun toggleVodFavorite(item: VodItem) {
        ensureVodFavoritesLoaded()
        if (item.id in vodFavoriteIds) {
            vodFavoriteIds.remove(item.id)
            setMessage("Filme removido dos favoritos.")
        } else {
            vodFavoriteIds.add(item.id)
            setMessage("Filme adicionado aos favoritos.")
        }
        repo.saveVodFavoriteIds(sessionUsername, vodFavoriteIds.toSet())
    }

    private fun ensureWatchedLoaded() {
        if (sessionUsername.isBlank()) return
        // Each list reloads only while empty, so an account with nothing watched queries the
        // repository again on every call.
        if (watchedVodIds.isEmpty()) {
            watchedVodIds.addAll(repo.loadWatchedIds(sessionUsername, "vod"))
        }
        if (watchedEpisodeIds.isEmpty()) {
            watchedEpisodeIds.addAll(repo.loadWatchedIds(sessionUsername, "episode"))
        }
    }

    private fun ensureVodProgressLoaded(id: Int) {
        // Each id is read from the repository at most once, after which the cached pair is used.
        if (id <= 0 || sessionUsername.isBlank() || vodProgressState.containsKey(id)) return
        vodProgressState[id] = repo.loadVodProgress(sessionUsername, id)
    }

    fun vodProgress(id: Int): Pair<Long, Long> {
        ensureVodProgressLoaded(id)
        // This gives (0, 0) when nothing could be loaded, for example an id of zero or below, or
        // no username.
        return vodProgressState[id] ?: (0L to 0L)
    }

    fun vodProgressFraction(id: Int): Float {
        val (position, duration) = vodProgress(id)
        // A zero or unknown duration gives 0 instead of dividing by zero.
        if (duration <= 0L) return 0f
        // The clamp keeps a stored position past the duration inside the range, so 7000 of 6000
        // gives 1.0, not 1.17.
        return (position.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0).toFloat()
    }

    fun vodProgressPercent(id: Int): Int {
        // The percentage is truncated, so 0.456 becomes 45, not 46.
        return (vodProgressFraction(id) * 100f).toInt().coerceIn(0, 100)
    }

    // Nearly finished movies start again from the beginning.
    fun vodResumePosition(id: Int): Long {
        val (position, duration) = vodProgress(id)
        if (duration <= 0L) return 0L
        val progress = position.toDouble() / duration.toDouble()
        // The threshold is inclusive, so a movie at 5400 of 6000 (0.90 exactly) resumes at 0,
        // while 5399 of 6000 resumes at 5399.
        return if (progress >= VOD_PROGRESS_AUTOCLOSE_WATCHED_THRESHOLD) {
            0L
        } else {
            position.coerceAtLeast(0L)
        }
    }


}
