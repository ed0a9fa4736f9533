package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.AuthResult

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val SERVERS = listOf(
            "http://server1.example:80",
            "http://server2.example:8080"
        )
        private const val DEVICE_ACTIVATION_SECRET = "ACTIVATION_SECRET_PLACEHOLDER"
    }
    internal val repo = LocalRepository(application)

    /**
     * Starts on Login when no config is stored, otherwise on Loading.
     */
    private var screen by mutableStateOf(if (repo.loadConfig() == null) Screen.Login else Screen.Loading)
    private var accountsScreenOpenedFromHome by mutableStateOf(false)
    internal var config by mutableStateOf(repo.loadConfig())

    private val channels = mutableStateListOf<Channel>()
    private val epg = mutableStateListOf<EpgProgramme>()
    private val vodItems = mutableStateListOf<VodItem>()
    private val vodCategories = mutableStateListOf<VodCategory>()
    private val seriesItems = mutableStateListOf<SeriesItem>()
    private val seriesCategories = mutableStateListOf<SeriesCategory>()
    private val episodes = mutableStateListOf<EpisodeItem>()
    private val catchupProgrammeCache = mutableStateListOf<EpgProgramme>()

    private var favorites by mutableStateOf(repo.loadFavorites())
    private var recent by mutableStateOf(repo.loadRecentChannels())
    private var favoriteReturnChannelKey by mutableStateOf<String?>(null)

    private var selectedGroup by mutableStateOf("Todos")
    private var selectedVodCategory by mutableStateOf("Todos")
    private var selectedSeriesCategory by mutableStateOf("Todas")
    private var selectedChannel by mutableStateOf<Channel?>(null)

    // Canal bloqueado por Controlo Parental aguardando PIN durante a tentativa de reprodução.
    private var parentalPendingChannel by mutableStateOf<Channel?>(null)
    // Grupo Live TV cujo desbloqueio ainda aguarda o PIN dentro da área principal de canais.
    private var parentalPendingLiveGroup by mutableStateOf<String?>(null)
    // Ecrã de origem do diálogo Parental pendente.
    private var parentalPendingReturnScreen by mutableStateOf<Screen?>(null)
    // Grupo Live TV temporariamente visível após PIN correto.
    private var parentalUnlockedLiveGroup: String? = null
    /**
     * Plain field like parentalUnlockedLiveGroup, so changing it is not observed by the UI.
     */
    private var parentalUnlockedVodCategoryId: String? = null
    private var selectedVod by mutableStateOf<VodItem?>(null)
    private var parentalPendingVod by mutableStateOf<VodItem?>(null)
    private var selectedVodDetails by mutableStateOf<VodInfo?>(null)
    private var vodGridScrollIndex by mutableStateOf(0)
    private var vodGridScrollOffset by mutableStateOf(0)
    private var seriesGridScrollIndex by mutableStateOf(0)
    private var seriesGridScrollOffset by mutableStateOf(0)
    private val vodProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()
    private var vodDetailsLoading by mutableStateOf(false)

    private var selectedSeries by mutableStateOf<SeriesItem?>(null)
    private var selectedSeriesDetails by mutableStateOf<SeriesInfo?>(null)
    private var selectedEpisode by mutableStateOf<EpisodeItem?>(null)

    private var selectedCatchupChannel by mutableStateOf<Channel?>(null)
    private var selectedCatchupProgramme by mutableStateOf<EpgProgramme?>(null)
    private var catchupAutomaticNextTransition by mutableStateOf<CatchupTransition?>(null)
    private var selectedCatchupDayOffset by mutableStateOf(0)

    private var loading by mutableStateOf(false)
    private var loginLoading by mutableStateOf(false)
    private var seriesLoading by mutableStateOf(false)
    private var vodLoading by mutableStateOf(false)
    private var catchupLoading by mutableStateOf(false)
    private var catchupDiagnosticText by mutableStateOf<String?>(null)
    private var message by mutableStateOf<String?>(null)
    private var favoriteNotice by mutableStateOf<String?>(null)
    private var loggedInServer by mutableStateOf<String?>(null)
    private var playbackServer by mutableStateOf<String?>(null)
    private var playbackServerTimeZone by mutableStateOf<String?>(null)
    private var accountExpiryTimestamp by mutableStateOf<Long?>(null)

    // Janela de tolerância durante a manutenção do servidor primário.
    private val PRIMARY_MAINTENANCE_GRACE_MS = 0L
    private var primaryServerTemporarilyUnavailable by mutableStateOf(false)
    private var primaryMaintenanceNotice by mutableStateOf<PrimaryMaintenanceNoticeState?>(null)
    /**
     * Plain fields, not Compose state; the UI does not observe changes to them.
     */
    private var primaryOnBestAccessAuthorized = false
    private var primaryOnBestExpiryTimestamp: Long? = null
    private var showM3uAccessBlockedPopup by mutableStateOf(false)
    private var activationError by mutableStateOf<String?>(null)

    /**
     * Computed once, on first use. A missing ANDROID_ID becomes an empty string. Its hashCode is
     * read as unsigned and written as uppercase hex, left-padded to 8 characters: hashCode -1
     * gives "FFFFFFFF", and hashCode 255 gives "000000FF".
     */
    private val deviceActivationCode by lazy {
        val androidId = android.provider.Settings.Secure.getString(
            application.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        ).orEmpty()
        androidId.hashCode().toUInt().toString(16).uppercase().padStart(8, '0')
    }
    /**
     * Read once at construction. The default 0 and any expiry already in the past both become
     * null, so only a future expiry is kept.
     */
    private var deviceActivationExpiry by mutableStateOf(
        application.getSharedPreferences("onbest_auth", android.content.Context.MODE_PRIVATE)
            .getLong("activated_until_ms", 0L)
            .takeIf { it > System.currentTimeMillis() }
    )

    private var expiryWarningAcknowledged by mutableStateOf(false)
    /**
     * Initialised from the session flag in PlayerManager rather than false, so an unlock already
     * granted this session applies here.
     */
    private var parentalUnlockedSession by mutableStateOf(PlayerManager.isParentalUnlockedForSession())
    /**
     * Plain fields, not Compose state, so assigning them never triggers recomposition.
     */
    internal var sessionUsername: String = ""
    internal var sessionPassword: String = ""

    private var savedUsername by mutableStateOf(repo.loadLastUsername())
    private var savedPassword by mutableStateOf(repo.loadSavedPassword())
    private var savedRemember by mutableStateOf(repo.loadRememberLogin())

    private var loginProfiles by mutableStateOf(repo.loadSavedLoginProfiles())
    /**
     * Defaults to the last saved username, which may be null.
     */
    private var selectedLoginUsername by mutableStateOf(savedUsername)

    private var m3uLoadGeneration = 0L
    private var m3uPreviewJob: Job? = null
    private var m3uProfiles by mutableStateOf(repo.loadM3uProfiles())
    private var m3uPreviewCategories by mutableStateOf(emptyList<M3uCategoryPreview>())
    private var m3uPreviewLoading by mutableStateOf(false)
    private var m3uPreviewError by mutableStateOf(false)
    private var xtreamPreviewLoading by mutableStateOf(false)
    private var xtreamPreviewError by mutableStateOf<String?>(null)
    private var xtreamPreviewSuccess by mutableStateOf(false)
    /**
     * Holds the preview login result as a plain field; only the loading, error, success and
     * category values beside it are observable.
     */
    private var xtreamPreviewAuth: AuthResult? = null
    private var xtreamPreviewCategories by mutableStateOf(emptyList<M3uCategoryPreview>())
    private var activeM3uProfileUrl by mutableStateOf(repo.loadLastM3uProfileUrl())
    /**
     * Loaded only when a last M3U profile URL exists. Keys are normalized, and blanks and the
     * whole-Xtream handle are dropped. A null URL or no saved selection gives an empty set.
     */
    private var activeM3uHiddenGroups by mutableStateOf(
        activeM3uProfileUrl?.let { url ->
            repo.loadM3uProfileSelectedGroups(url)
                ?.map { it.normalizedCategoryKey() }
                ?.filter { it.isNotBlank() && it != M3U_WHOLE_XTREAM_HANDLE }
                ?.toSet()
                ?: emptySet()
        }.orEmpty()
    )
    /**
     * A stored connection type is used as is. With none stored, the type is inferred: a saved M3U
     * URL means M3U and takes precedence over a saved Xtream username or server. With nothing
     * saved, the type is null.
     */
    private var activeConnectionType by mutableStateOf(
        when (repo.loadLastConnectionType()) {
            ConnectionProfileType.XTREAM -> ConnectionProfileType.XTREAM
            ConnectionProfileType.M3U -> ConnectionProfileType.M3U
            null -> when {
                repo.loadLastM3uProfileUrl() != null -> ConnectionProfileType.M3U
                repo.loadLastUsername() != null || repo.loadLastServer() != null -> ConnectionProfileType.XTREAM
                else -> null
            }
        }
    )
    /**
     * Trimmed; a blank or whitespace-only name is stored as null instead of an empty string.
     */
    private var activeConnectionName by mutableStateOf(
        repo.loadLastConnectionName()?.trim()?.takeIf { it.isNotBlank() }
    )
    /**
     * The Italian TV server URL takes precedence over the imported iptv-org URL. Blank or
     * whitespace-only values count as absent, so the result is null or a trimmed non-blank URL.
     */
    private var activeConnectionServer by mutableStateOf(
        repo.loadLastItalianTvServerUrl()?.trim()?.takeIf { it.isNotBlank() }
            ?: repo.loadLastImportedIptvOrgServerUrl()?.trim()?.takeIf { it.isNotBlank() }
    )
    private var globalEpgUrl by mutableStateOf(repo.loadGlobalEpgUrl())
    private var globalEpgLoading by mutableStateOf(false)
    private var startupValidatedUsername: String? = null
    private var startupAutoResumePending = false

    private val EPG_CACHE_MAX_AGE_MS = 0L

    private val INTERNAL_M3U_ALLOWED_GROUPS = setOf("REDE BRASIL", "FOOTBALL REPLAYS")

    /**
     * These id lists are seeded once from the repository when the ViewModel is constructed.
     */
    private val watchedVodIds = mutableStateListOf<Int>().apply { addAll(repo.loadWatchedVod()) }
    private val watchedEpisodeIds = mutableStateListOf<Int>().apply { addAll(repo.loadWatchedEpisodes()) }
    private val episodeProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()
    private val vodFavoriteIds = mutableStateListOf<Int>().apply { addAll(repo.loadFavoriteVod()) }
    private val seriesFavoriteIds = mutableStateListOf<Int>().apply { addAll(repo.loadFavoriteSeries()) }
    private val trackedSeriesIds = mutableStateListOf<Int>().apply { addAll(repo.loadTrackedSeries()) }
    private var trackedSeriesLoaded = false
    private var remotePanelStatus by mutableStateOf(PanelRemoteAccessStatus())
    private var remotePanelRegistered by mutableStateOf(false)
    private var remotePanelActive by mutableStateOf(false)
    private var remotePanelCheckCompleted by mutableStateOf(false)
    private var remotePanelDiagnostic by mutableStateOf<String?>(null)
    private var remotePanelLastAutoCheck by mutableStateOf<Long?>(null)
    private var remoteUnreadMessages by mutableStateOf<List<PanelRemoteMessage>>(emptyList())
    private var remoteManagementEnabled by mutableStateOf(false)
    private var remotePanelValidUntil by mutableStateOf<Long?>(null)
    private var remotePlaylistName by mutableStateOf<String?>(null)
    private var remoteSyncGeneration = 0L

    private var catchupPlayerReturnScreen by mutableStateOf(Screen.CatchupChannels)
    private var livePlayerReturnScreen by mutableStateOf(Screen.Channels)
    /**
     * Plain fields, not Compose state; replacing the lookup map does not by itself cause
     * recomposition.
     */
    private var epgLookupSize = 0
    private var epgLookup: Map<String, List<EpgProgramme>> = emptyMap()

    private val programmingNowNextMap = mutableStateMapOf<String, NowNext>()

    private val internalProgrammingNowNextMap = mutableStateMapOf<String, NowNext>()
    private val internalProgrammingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val internalProgrammingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    private val directXtreamNowNextMap = mutableStateMapOf<String, NowNext>()
    private val directXtreamFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    private val directXtreamWindowMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    private val directXtreamEpgUpdatedAt = mutableStateMapOf<Int, Long>()
    private val directXtreamEpgLoading = mutableStateMapOf<Int, Boolean>()

    private val DIRECT_EPG_MAX_AGE_MS = 0L
    private val programmingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val programmingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private var programmingLoading by mutableStateOf(false)

    private var guideEntryFilterGroup by mutableStateOf("Todos")
    private var guideSelectedGroup by mutableStateOf("Todos")
    private var guideSelectedChannelId by mutableStateOf<Int?>(null)
    private var guideCategoryScrollIndex by mutableStateOf(0)
    private var guideCategoryScrollOffset by mutableStateOf(0)
    private var guideChannelScrollIndex by mutableStateOf(0)
    private var guideChannelScrollOffset by mutableStateOf(0)

    private var sleepTimerMinutes by mutableStateOf<Int?>(null)
    /**
     * Zero when no sleep timer is set.
     */
    private var sleepTimerRemainingSeconds by mutableStateOf(0)
    private var sleepTimerJob: Job? = null
    private var showSleepTimerWarning by mutableStateOf(false)
    private var sleepTimerExpired by mutableStateOf(false)
}
