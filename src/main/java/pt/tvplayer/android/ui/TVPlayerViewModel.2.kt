package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodItem

class TVPlayerViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This must stay the first property, because the initializers below read saved values through
     * repo.
     */
    private val repo = LocalRepository(app)

    var sleepTimerMinutes by mutableStateOf(repo.loadSleepTimerMinutes())
        private set
    /**
     * This starts at 0 on every launch; only the chosen minutes are loaded from storage.
     */
    var sleepTimerRemainingSeconds by mutableStateOf(0L)
        private set
    var showSleepTimerWarning by mutableStateOf(false)
        private set
    var sleepTimerExpired by mutableStateOf(false)
        private set

    var remotePanelStatus by mutableStateOf("A verificar...")
        private set
    var remotePanelRegistered by mutableStateOf(false)
    var remotePanelActive by mutableStateOf(false)
    var remotePanelCheckCompleted by mutableStateOf(false)
    var remotePanelDiagnostic by mutableStateOf("AINDA NÃO CONSULTADO")
    var remotePanelLastAutoCheck by mutableStateOf("")
    var remoteUnreadMessages by mutableStateOf<List<String>>(emptyList())
    var remoteManagementEnabled by mutableStateOf(repo.isRemoteManagementEnabled())
        private set
    var remotePanelValidUntil by mutableStateOf(repo.loadRemotePanelValidUntil())
        private set
    var remotePlaylistName by mutableStateOf<String?>(repo.loadRemoteM3uName())
        private set

    /**
     * Kotlin runs initializers and init blocks in textual order, so when restartSleepTimer is
     * called only the properties declared above this block are set.
     */
    init {
        restartSleepTimer()
    }

    var screen by mutableStateOf(Screen.HOME)
    var accountsScreenOpenedFromHome by mutableStateOf(false)
    var config by mutableStateOf(repo.loadConfig())
        private set
    private val channels = mutableStateListOf<Channel>()
    val epg = mutableStateListOf<EpgProgramme>()
    val vodItems = mutableStateListOf<VodItem>()
    val vodCategories = mutableStateListOf<VodCategory>()
    val seriesItems = mutableStateListOf<SeriesItem>()
    val seriesCategories = mutableStateListOf<SeriesCategory>()
    val episodes = mutableStateListOf<EpisodeItem>()
    val catchupProgrammeCache = mutableStateListOf<EpgProgramme>()
    var favorites by mutableStateOf(repo.loadFavorites())
    var recent by mutableStateOf(repo.loadRecent())
    var favoriteReturnChannelKey by mutableStateOf<String?>(null)
    var selectedGroup by mutableStateOf("Todos")
    var selectedVodCategory by mutableStateOf("Todos")
    var selectedSeriesCategory by mutableStateOf("Todos")
    var selectedChannel by mutableStateOf<Channel?>(null)
    var parentalPendingChannel by mutableStateOf<Channel?>(null)
    var parentalPendingLiveGroup by mutableStateOf<String?>(null)
    var parentalPendingReturnScreen by mutableStateOf(Screen.LIVE)
    var selectedVod by mutableStateOf<VodItem?>(null)
    var parentalPendingVod by mutableStateOf<VodItem?>(null)
    var selectedVodDetails by mutableStateOf<Any?>(null)
    var vodGridScrollIndex by mutableStateOf(0)
    var vodGridScrollOffset by mutableStateOf(0)
    var seriesGridScrollIndex by mutableStateOf(0)
    var seriesGridScrollOffset by mutableStateOf(0)
    val vodProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()
    var vodDetailsLoading by mutableStateOf(false)
    var selectedSeries by mutableStateOf<SeriesItem?>(null)
    var selectedSeriesDetails by mutableStateOf<Any?>(null)
    var selectedEpisode by mutableStateOf<EpisodeItem?>(null)
    var selectedCatchupChannel by mutableStateOf<Channel?>(null)
    var selectedCatchupProgramme by mutableStateOf<EpgProgramme?>(null)
    var catchupAutomaticNextTransition by mutableStateOf(false)
    var selectedCatchupDayOffset by mutableStateOf(0)
    var loading by mutableStateOf(false)
    var loginLoading by mutableStateOf(false)
    var seriesLoading by mutableStateOf(false)
    var vodLoading by mutableStateOf(false)
    var catchupLoading by mutableStateOf(false)
    var catchupDiagnosticText by mutableStateOf("")
        private set
    var message by mutableStateOf<String?>(null)
    var favoriteNotice by mutableStateOf<String?>(null)
        private set
    var loggedInServer by mutableStateOf<String?>(null)
    var playbackServer by mutableStateOf<String?>(null)
    var playbackServerTimeZone by mutableStateOf("")
        private set
    var accountExpiryTimestamp by mutableStateOf<Long?>(null)
        private set
    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms (48 hours).
     */
    private val PRIMARY_MAINTENANCE_GRACE_MS = 48 * 60 * 60 * 1000L
    var primaryServerTemporarilyUnavailable by mutableStateOf(false)
        private set
    var primaryMaintenanceNotice by mutableStateOf<String?>(null)
        private set
    var showM3uAccessBlockedPopup by mutableStateOf(false)
    var activationError by mutableStateOf<String?>(null)
        private set
    /**
     * The code is built on first access and then reused for the life of this ViewModel.
     */
    val deviceActivationCode by lazy { buildDeviceActivationCode() }
    var deviceActivationExpiry by mutableStateOf(repo.loadDeviceActivationExpiry())
        private set
    var expiryWarningAcknowledged by mutableStateOf(false)
    var parentalUnlockedSession by mutableStateOf(false)
    /**
     * These are plain fields rather than Compose state, so assigning them does not trigger
     * recomposition.
     */
    var sessionUsername: String = ""
    var sessionPassword: String = ""
    var savedUsername by mutableStateOf("")
    var savedPassword by mutableStateOf("")
    var savedRemember by mutableStateOf(false)
    var loginProfiles by mutableStateOf(repo.loadLoginProfiles())
    var selectedLoginUsername by mutableStateOf(repo.lastLoginUsername())
    var m3uProfiles by mutableStateOf(repo.loadM3uProfiles())
    var m3uPreviewCategories by mutableStateOf<List<String>>(emptyList())
        private set
    var m3uPreviewLoading by mutableStateOf(false)
        private set
    var m3uPreviewError by mutableStateOf<String?>(null)
        private set
    var xtreamPreviewLoading by mutableStateOf(false)
        private set
    var xtreamPreviewError by mutableStateOf<String?>(null)
        private set
    var xtreamPreviewSuccess by mutableStateOf(false)
        private set
    var xtreamPreviewCategories by mutableStateOf<List<String>>(emptyList())
        private set
    // Identifica a lista M3U atualmente aberta na sessão.
    var activeM3uProfileUrl by mutableStateOf("")
    var activeM3uHiddenGroups by mutableStateOf<Set<String>>(emptySet())
    // Tipo, nome e servidor da ligação activa.
    var activeConnectionType by mutableStateOf("Conta Exemplo")
    var activeConnectionName by mutableStateOf("Exemplo")
    var activeConnectionServer by mutableStateOf("")
    var globalEpgUrl by mutableStateOf(repo.loadGlobalEpgUrl())
        private set
    var globalEpgLoading by mutableStateOf(false)
        private set
    /**
     * This is a plain field, so changes to it are not observed by Compose.
     */
    private var startupValidatedUsername: String = ""

    /**
     * Only properties declared above this block are initialized while these calls run. Anything
     * they read must stay declared above it.
     */
    init {
        val saved = repo.loadLogin()
        savedUsername = saved.username
        savedPassword = saved.password
        savedRemember = saved.remember
        // If there is no last username, the first saved profile is selected. If there are no
        // profiles, the selection stays blank.
        if (selectedLoginUsername.isBlank() && loginProfiles.isNotEmpty()) {
            selectedLoginUsername = loginProfiles.first().username
        }
        // A app abre sempre na página inicial.
        screen = Screen.HOME
        showM3uAccessBlockedPopup = false
        // Com gestão remota activa, abre o perfil M3U guardado que corresponde à lista remota;
        // caso contrário, abre a M3U integrada.
        val startupM3u = if (remoteManagementEnabled) repo.loadRemoteM3uUrl() else ""
        // A blank startupM3u makes the predicate false for every profile, so the result is null
        // and the internal M3U is loaded. The URL match ignores case, and on duplicate URLs the
        // first profile wins.
        val startupProfile = m3uProfiles.firstOrNull { startupM3u.isNotBlank() && it.url.equals(startupM3u, ignoreCase = true) }
        if (startupProfile != null) openM3uProfileAuthorized(startupProfile) else loadInternalM3uOnly()
        syncRemotePanel()
    }

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms (6 hours).
     */
    private val EPG_CACHE_MAX_AGE_MS = 6L * 60L * 60L * 1000L
    // Grupos aceites na M3U interna.
    private val INTERNAL_M3U_ALLOWED_GROUPS = setOf("tv", "radios", "beachcam")
    /**
     * These collections are declared after the startup init block, so they are not yet created
     * while that block runs.
     */
    val watchedVodIds = mutableStateListOf<Int>()
    val watchedEpisodeIds = mutableStateListOf<String>()
    val episodeProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()
    val vodFavoriteIds = mutableStateListOf<Int>()
    val seriesFavoriteIds = mutableStateListOf<Int>()
    val trackedSeriesIds = mutableStateListOf<Int>()
    var catchupPlayerReturnScreen by mutableStateOf(Screen.CATCHUP_PROGRAMMES)
        private set
    var livePlayerReturnScreen by mutableStateOf(Screen.LIVE)

    /**
     * -1 never equals a real list size, not even 0, so it cannot match any list the lookup was
     * built from.
     */
    private var epgLookupSize = -1
    private var epgLookup: Map<Int, List<EpgProgramme>> = emptyMap()

    var programmingNowNextMap = mutableStateMapOf<Int, List<EpgProgramme>>()

    var internalProgrammingNowNextMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    var internalProgrammingPreviousMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    var internalProgrammingFutureMap = mutableStateMapOf<Int, List<EpgProgramme>>()

    var directXtreamNowNextMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    var directXtreamFutureMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    var directXtreamWindowMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    var directXtreamEpgUpdatedAt = mutableStateMapOf<Int, Long>()
    var directXtreamEpgLoading = mutableStateMapOf<Int, Boolean>()
    /**
     * 5 × 60 × 1000 = 300,000 ms (5 minutes).
     */
    private val DIRECT_EPG_MAX_AGE_MS = 5L * 60L * 1000L

    var programmingPreviousMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    var programmingFutureMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    var programmingLoading by mutableStateOf(false)

    // A última categoria/canal e as posições de scroll da Grelha são carregadas do armazenamento local.
    var guideEntryFilterGroup by mutableStateOf<String?>("")
        private set
    var guideSelectedGroup by mutableStateOf<String?>(repo.loadGuideLastGroup())
    var guideSelectedChannelId by mutableStateOf(repo.loadGuideLastChannel())
    var guideCategoryScrollIndex by mutableStateOf(repo.loadGuideCategoryIndex())
        private set
    var guideCategoryScrollOffset by mutableStateOf(repo.loadGuideCategoryOffset())
        private set
    var guideChannelScrollIndex by mutableStateOf(repo.loadGuideChannelIndex())
        private set
    var guideChannelScrollOffset by mutableStateOf(repo.loadGuideChannelOffset())
        private set

}
