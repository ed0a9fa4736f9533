package pt.tvplayer.android.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.PlaylistConfig
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesDetails
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodDetails
import pt.tvplayer.android.data.VodItem

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private var m3uLoadGeneration: Long = 0L
    private var sleepTimerJob: Job? = null

    private val repo: LocalRepository
    var screen by mutableStateOf<Screen?>(null)
        private set

    var accountsScreenOpenedFromHome by mutableStateOf(false)
        private set

    var config by mutableStateOf<PlaylistConfig?>(null)
        private set

    val channels = mutableStateListOf<Channel>()
    val epg = mutableStateListOf<EpgProgramme>()
    val vodItems = mutableStateListOf<VodItem>()
    val vodCategories = mutableStateListOf<VodCategory>()
    val seriesItems = mutableStateListOf<SeriesItem>()
    val seriesCategories = mutableStateListOf<SeriesCategory>()
    val episodes = mutableStateListOf<EpisodeItem>()
    val catchupProgrammeCache = mutableStateListOf<EpgProgramme>()

    var favorites by mutableStateOf<Set<String>>(emptySet())
        private set

    var recent by mutableStateOf<List<String>>(emptyList())
        private set

    var favoriteReturnChannelKey by mutableStateOf<String?>(null)
        private set

    var selectedGroup by mutableStateOf("")
    var selectedVodCategory by mutableStateOf("")
    var selectedSeriesCategory by mutableStateOf("")
    var selectedChannel by mutableStateOf<Channel?>(null)

    var parentalPendingChannel by mutableStateOf<Channel?>(null)
        private set

    var parentalPendingLiveGroup by mutableStateOf<String?>(null)
        private set

    var parentalPendingReturnScreen by mutableStateOf<Screen?>(null)
        private set

    var selectedVod by mutableStateOf<VodItem?>(null)

    var parentalPendingVod by mutableStateOf<VodItem?>(null)
        private set

    var selectedVodDetails by mutableStateOf<VodDetails?>(null)
        private set

    var vodGridScrollIndex by mutableStateOf(0)
    var vodGridScrollOffset by mutableStateOf(0)
    var seriesGridScrollIndex by mutableStateOf(0)
    var seriesGridScrollOffset by mutableStateOf(0)

    var vodDetailsLoading by mutableStateOf(false)
        private set

    var selectedSeries by mutableStateOf<SeriesItem?>(null)

    var selectedSeriesDetails by mutableStateOf<SeriesDetails?>(null)
        private set

    var selectedEpisode by mutableStateOf<EpisodeItem?>(null)
    var selectedCatchupChannel by mutableStateOf<Channel?>(null)
    var selectedCatchupProgramme by mutableStateOf<EpgProgramme?>(null)

    var catchupAutomaticNextTransition by mutableStateOf(false)
        private set

    var selectedCatchupDayOffset by mutableStateOf(0)

    var loading by mutableStateOf(false)
    var loginLoading by mutableStateOf(false)
    var seriesLoading by mutableStateOf(false)
    var vodLoading by mutableStateOf(false)
    var catchupLoading by mutableStateOf(false)

    var catchupDiagnosticText by mutableStateOf<String?>(null)
        private set

    var message by mutableStateOf<String?>(null)
    var favoriteNotice by mutableStateOf<String?>(null)
        private set

    var loggedInServer by mutableStateOf<String?>(null)
        private set

    var playbackServer by mutableStateOf<String?>(null)
        private set

    var playbackServerTimeZone by mutableStateOf<String?>(null)
        private set

    var accountExpiryTimestamp by mutableStateOf<Long?>(null)
        private set

    var primaryServerTemporarilyUnavailable by mutableStateOf(false)
        private set

    var primaryMaintenanceNotice by mutableStateOf<String?>(null)
        private set

    var showM3uAccessBlockedPopup by mutableStateOf(false)
        private set

    var activationError by mutableStateOf<String?>(null)
        private set

    fun disconnectRemoteManagement() {
        remoteManagementEnabled = false
        repo.setRemoteManagementEnabled(false)

        // Voltar à lista interna do APK.
        m3uLoadGeneration += 1

        repo.clearRemoteM3uProfile()
        m3uProfiles = repo.loadM3uProfiles()

        remotePanelStatus = "LISTA DESLIGADA"
        remotePlaylistName = ""
        activeM3uProfileUrl = ""
        activeM3uHiddenGroups = emptySet()

        // The guide filter, guide group and live group all get the same internal group key, so
        // every view points at the internal list.
        guideEntryFilterGroup = "__ONBEST_INTERNAL_TV__"
        guideSelectedGroup = "__ONBEST_INTERNAL_TV__"
        guideSelectedChannelId = ""
        guideChannelScrollIndex = 0
        guideChannelScrollOffset = 0

        selectedGroup = "__ONBEST_INTERNAL_TV__"

        // The reset guide selection is saved before the internal list loads.
        saveGuideSelection()
        loadInternalM3uOnly()
    }

    fun reconnectRemoteManagement() {
        remoteManagementEnabled = true
        repo.setRemoteManagementEnabled(true)
        // The status is set to checking before the sync call.
        remotePanelStatus = "A verificar..."
        syncRemotePanel()
    }


    fun setSleepTimer(minutes: Int) {
        // Valores fora da lista passam a 0 (modo automático).
        val safeMinutes = if (minutes in listOf(30, 60, 90, 120, 240)) minutes else 0
        sleepTimerMinutes = safeMinutes
        repo.saveSleepTimerMinutes(safeMinutes)
        restartSleepTimer()
    }

    fun sleepTimerLabel(): String {
        // The 240 in the automatic label must match the fallback used in restartSleepTimer.
        return if (sleepTimerMinutes == 0) "AUTOMÁTICO • 240 MIN" else "$sleepTimerMinutes MIN"
    }

    fun restartSleepTimer() {
        // Any earlier countdown is cancelled first, so only one job ever writes the timer state.
        sleepTimerJob?.cancel()
        showSleepTimerWarning = false
        sleepTimerExpired = false

        val totalMinutes = if (sleepTimerMinutes == 0) 240 else sleepTimerMinutes
        // The deadline uses elapsedRealtime, so changing the wall clock does not move it. For
        // example, 90 minutes gives a deadline 5,400,000 ms ahead.
        val deadline = SystemClock.elapsedRealtime() + totalMinutes * 60_000L
        // This is set before the job starts, so the full time shows at once. For example, the
        // automatic mode gives 240 × 60 = 14,400 s.
        sleepTimerRemainingSeconds = totalMinutes * 60L

        sleepTimerJob = viewModelScope.launch {
            // Contagem decrescente até ao prazo; no fim marca o temporizador como expirado.
            while (SystemClock.elapsedRealtime() < deadline) {
                // Remaining time is recomputed from the deadline each tick, so delay drift never
                // adds up. Integer division truncates, so 1,999 ms left shows as 1 s.
                sleepTimerRemainingSeconds = (deadline - SystemClock.elapsedRealtime()) / 1000L
                delay(1_000L)
            }
            // The loop can end with under a second still counted, so the value is forced to 0
            // before the timer is marked expired.
            sleepTimerRemainingSeconds = 0L
            sleepTimerExpired = true
        }
    }

    /**
     * Cancelling the shutdown starts a fresh full period rather than stopping the timer.
     */
    fun cancelSleepTimerShutdown() {
        restartSleepTimer()
    }

    fun rememberFavoriteReturnChannel(channel: Channel) {
        // This key format must stay identical to favoriteChannelKey, or the saved return channel
        // never matches a favourite.
        favoriteReturnChannelKey = "${channel.id}|${channel.streamUrl}|${channel.name}|${channel.number}"
    }

    fun clearFavoriteReturnChannel() {
        favoriteReturnChannelKey = null
    }

    fun favoriteChannelKey(channel: Channel): String {
        return "${channel.id}|${channel.streamUrl}|${channel.name}|${channel.number}"
    }

    fun saveVodGridPosition(index: Int, offset: Int) {
        // Negative scroll values are clamped to 0, so the saved position is always a valid start.
        vodGridScrollIndex = index.coerceAtLeast(0)
        vodGridScrollOffset = offset.coerceAtLeast(0)
    }

    fun saveSeriesGridPosition(index: Int, offset: Int) {
        seriesGridScrollIndex = index.coerceAtLeast(0)
        seriesGridScrollOffset = offset.coerceAtLeast(0)
    }

    fun clearCatchupAutomaticNextTransition() {
        catchupAutomaticNextTransition = false
    }

    fun forceFinishCatchupLoading() {
        catchupLoading = false
        // A forced finish reports an error only when nothing is cached. Programmes cached earlier
        // stay without a message.
        if (catchupProgrammeCache.isEmpty()) {
            message = "Não foi possível obter a programação anterior deste canal."
        }
    }

    fun clearFavoriteNotice() {
        favoriteNotice = null
    }
}
