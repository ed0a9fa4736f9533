/*
 * Holds all Compose-observable state for the TV player and the logic that changes it: the current
 * screen, live channels, VOD and series libraries, several EPG caches, parental locks, the account
 * session, device activation, remote panel sync and a sleep timer. UI calls update snapshot state
 * directly and push network and parsing work into viewModelScope coroutines, which fetch on
 * Dispatchers.IO, parse on Dispatchers.Default and write results back on the main dispatcher. Two
 * init blocks start the sleep timer, restore the saved login and open either the remote M3U
 * profile or the internal list, then sync the remote panel. The generation counters
 * m3uLoadGeneration and remoteSyncGeneration let later loads discard older results that finish
 * late. The session fields sessionUsername, loggedInServer and playbackServer decide which loaders
 * run, which URLs are built and which per-user entries LocalRepository reads and writes.
 */
package pt.tvplayer.android.ui

import android.app.Application
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import pt.tvplayer.android.BuildConfig
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.M3uParser
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.PlaylistConfig
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesDetails
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodDetails
import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.data.XmlTvParser
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.OnBestRemoteMessage
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Parsed once from the comma-separated build setting, with entries trimmed and blanks
         * dropped. The list order is the order in which login tries the servers, and the order in
         * which startup validation tries them after the preferred server.
         */
        private val SERVERS = BuildConfig.SERVERS.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        private const val DEVICE_ACTIVATION_SECRET = "ACTIVATION_SECRET_PLACEHOLDER"
        /**
         * Holds the same text as INTERNAL_TV_LOCAL_GROUP, so guide and group selections made with
         * either constant compare equal to the group that canonicalInternalGroup gives internal TV
         * channels.
         */
        private const val INTERNAL_ONBEST_TV_GROUP = "__ONBEST_INTERNAL_TV__"

        /**
         * Used by previewM3uUrl. Each keystroke cancels the previous preview job, so a fetch only
         * starts once the URL has stayed unchanged for 650 ms.
         */
        private const val M3U_PREVIEW_DEBOUNCE_MS = 650L

        /**
         * These three keys replace the raw group names of internal channels in filterInternalM3u.
         * They are the values that displayCategoryName swaps for the labels below.
         */
        private const val INTERNAL_TV_LOCAL_GROUP = "__ONBEST_INTERNAL_TV__"
        private const val INTERNAL_RADIOS_LOCAL_GROUP = "__ONBEST_INTERNAL_RADIOS__"
        private const val INTERNAL_BEACHCAM_LOCAL_GROUP = "__ONBEST_INTERNAL_BEACHCAM__"
        /**
         * Returned by displayCategoryName only when internal channels are actually using the
         * matching group key.
         */
        private const val INTERNAL_TV_LABEL = "TV\u1d40\u1d30\u1d40"
        const val INTERNAL_RADIOS_LABEL = "R\u00c1DIOS\u1d40\u1d30\u1d40"
        const val INTERNAL_BEACHCAM_LABEL = "BEACHCAM\u1d40\u1d30\u1d40"

        /**
         * Maximum number of programmes that applyDirectEpgWindow keeps per stream id after sorting
         * by start time.
         */
        private const val DIRECT_EPG_START_LIMIT = 24
        /**
         * Maximum number of upcoming programmes exposed per channel by applyDirectEpgWindow and
         * futureProgrammingForChannel.
         */
        private const val DIRECT_EPG_VISIBLE_AHEAD_LIMIT = 12

        /**
         * A movie whose position/duration ratio reaches 0.90 counts as watched, and
         * vodResumePosition restarts it from 0.
         */
        private const val VOD_PROGRESS_AUTOCLOSE_WATCHED_THRESHOLD = 0.90
    }

    /**
     * Single storage gateway for config, profiles, favourites, progress and EPG caches. Many of
     * the fields below take their first value from it.
     */
    internal val repo = LocalRepository(application)

    /**
     * Drives navigation. go() sets it and clears message together, so moving to another screen
     * also hides any stale status text.
     */
    var screen by mutableStateOf(Screen.HOME)

    var accountsScreenOpenedFromHome by mutableStateOf(false)

    /**
     * Replaced whenever a session or profile opens. Its epgUrl feeds the guide refresh methods,
     * and login paths also persist it through repo.saveConfig.
     */
    var config by mutableStateOf(repo.loadConfig())
        private set

    /**
     * The live channel list that every live, guide and catch-up view reads. Channels from the
     * internal list carry ids starting with "internal|", which isInternalChannel relies on.
     */
    val channels = mutableStateListOf<Channel>()

    /**
     * Flat programme list filled from the global EPG or from cached XML. ensureEpgLookup indexes
     * it and rebuilds the index whenever its size changes.
     */
    val epg = mutableStateListOf<EpgProgramme>()

    val vodItems = mutableStateListOf<VodItem>()

    val vodCategories = mutableStateListOf<VodCategory>()

    val seriesItems = mutableStateListOf<SeriesItem>()

    val seriesCategories = mutableStateListOf<SeriesCategory>()

    val episodes = mutableStateListOf<EpisodeItem>()

    /**
     * Filled by openCatchup with the archived programmes of the selected channel, newest first.
     * catchupProgrammes and playNextCatchupProgramme read from it.
     */
    val catchupProgrammeCache = mutableStateListOf<EpgProgramme>()

    /**
     * A collection of channel ids. toggleFavorite always assigns a new collection rather than
     * mutating this one, so Compose sees the change, and then persists it.
     */
    var favorites by mutableStateOf(repo.loadFavorites())

    /**
     * Channel ids with the most recent first. play() moves the played id to the front and caps the
     * list at 30 entries.
     */
    var recent by mutableStateOf(repo.loadRecent())

    /**
     * Uses the same "id|streamUrl|name|number" layout as favoriteChannelKey, so the two strings
     * can be compared directly.
     */
    var favoriteReturnChannelKey by mutableStateOf<String?>(null)

    /**
     * filteredChannels treats a blank value as "no group filter". Several reset paths set it to ""
     * for that reason.
     */
    var selectedGroup by mutableStateOf("Todos")

    var selectedVodCategory by mutableStateOf("Todos")

    var selectedSeriesCategory by mutableStateOf("Todos")

    /**
     * The channel the live player shows. The switch* methods replace it without leaving the player
     * screen.
     */
    var selectedChannel by mutableStateOf<Channel?>(null)

    /**
     * Holds a channel whose group needs the parental PIN. unlockAndPlayPendingChannel and
     * verifyPinAndPlayAdultChannel consume it.
     */
    var parentalPendingChannel by mutableStateOf<Channel?>(null)

    /**
     * Set whenever an adult group is requested or played while still locked, so the UI can ask for
     * the PIN. It is cleared once the group is unlocked or the user leaves it.
     */
    var parentalPendingLiveGroup by mutableStateOf<String?>(null)

    var parentalPendingReturnScreen by mutableStateOf(Screen.LIVE)

    // Grupo Live TV temporariamente visível após PIN correto.
    private var parentalUnlockedLiveGroup: String? = null

    /**
     * The single VOD category opened with the PIN. Unlocking a live group sets it back to null, so
     * only one protected area is open at a time.
     */
    private var parentalUnlockedVodCategoryId: String? = null

    var selectedVod by mutableStateOf<VodItem?>(null)

    /**
     * Set by openVodDetails when the movie's category is locked. unlockAndOpenPendingVod opens it
     * once the PIN is correct.
     */
    var parentalPendingVod by mutableStateOf<VodItem?>(null)

    var selectedVodDetails by mutableStateOf<VodDetails?>(null)
        private set

    /**
     * The VOD and series grid positions are kept here only in memory. The save methods clamp
     * negative values to 0.
     */
    var vodGridScrollIndex by mutableStateOf(0)

    var vodGridScrollOffset by mutableStateOf(0)

    var seriesGridScrollIndex by mutableStateOf(0)

    var seriesGridScrollOffset by mutableStateOf(0)

    /**
     * Movie id mapped to (position ms, duration ms). ensureVodProgressLoaded fills an entry from
     * the repository on first access, then memory is read.
     */
    val vodProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()

    var vodDetailsLoading by mutableStateOf(false)

    var selectedSeries by mutableStateOf<SeriesItem?>(null)

    var selectedSeriesDetails by mutableStateOf<SeriesDetails?>(null)
        private set

    var selectedEpisode by mutableStateOf<EpisodeItem?>(null)

    var selectedCatchupChannel by mutableStateOf<Channel?>(null)

    var selectedCatchupProgramme by mutableStateOf<EpgProgramme?>(null)

    /**
     * Set to true only by playNextCatchupProgramme. playCatchup and returnFromCatchupPlayer reset
     * it, so it marks an automatic advance to the next programme.
     */
    var catchupAutomaticNextTransition by mutableStateOf(false)

    /**
     * Number of days back from today, as read by catchupProgrammes. openCatchup resets it to 0.
     */
    var selectedCatchupDayOffset by mutableStateOf(0)

    var loading by mutableStateOf(false)

    var loginLoading by mutableStateOf(false)

    var seriesLoading by mutableStateOf(false)

    var vodLoading by mutableStateOf(false)

    var catchupLoading by mutableStateOf(false)

    /**
     * The report text built by runCatchupDiagnostics. It is published in stages while the tests
     * run.
     */
    var catchupDiagnosticText by mutableStateOf("")
        private set

    var message by mutableStateOf<String?>(null)

    var favoriteNotice by mutableStateOf<String?>(null)
        private set

    /**
     * Base URL of the authenticated server. When it is null, loadMovies, loadSeriesLibrary,
     * loadAllLibraries and the catch-up server path return early or use fallbacks.
     */
    var loggedInServer by mutableStateOf<String?>(null)

    /**
     * Stream base from the auth result, falling back to the login base. Playback URL builders try
     * it before loggedInServer.
     */
    var playbackServer by mutableStateOf<String?>(null)

    /**
     * Time zone id reported by the server. catchupPlaybackCandidates and normalizeCatchupStart use
     * it to format archive start times.
     */
    var playbackServerTimeZone by mutableStateOf("")
        private set

    /**
     * Raw expiry from the server. Values below 100_000_000_000 are read as seconds everywhere in
     * this class, so 5_000 becomes 5_000_000 ms.
     */
    var accountExpiryTimestamp by mutableStateOf<Long?>(null)
        private set

    /**
     * 48 hours is 172_800_000 ms. canUseMaintenanceGrace compares the time since the last
     * successful validation with this window.
     */
    private val PRIMARY_MAINTENANCE_GRACE_MS = 48 * 60 * 60 * 1000L

    /**
     * True only while maintenance grace mode is on. hasActiveOnBestLine clears it, together with
     * the authorization, once the grace window has run out.
     */
    var primaryServerTemporarilyUnavailable by mutableStateOf(false)
        private set

    var primaryMaintenanceNotice by mutableStateOf<String?>(null)
        private set

    /**
     * Whether the primary account currently authorizes access. It is set by the successful auth
     * paths and by grace mode, and cleared on failure, logout and expiry.
     */
    private var primaryOnBestAccessAuthorized = false

    private var primaryOnBestExpiryTimestamp: Long? = null

    /**
     * Shown for activation or access prompts. Most successful entry paths set it back to false.
     */
    var showM3uAccessBlockedPopup by mutableStateOf(false)

    var activationError by mutableStateOf<String?>(null)
        private set

    /**
     * Computed lazily once per view model from the Android id and package name, so the value stays
     * the same for the life of the installation.
     */
    val deviceActivationCode by lazy { buildDeviceActivationCode() }

    /**
     * Either the text "LIFETIME" or a yyyyMMdd date, as read by hasValidDeviceActivation.
     */
    var deviceActivationExpiry by mutableStateOf(repo.loadDeviceActivationExpiry())
        private set

    var expiryWarningAcknowledged by mutableStateOf(false)

    /**
     * Mirrors PlayerManager's session flag. Every unlock or lock writes both values so that the
     * player and this view model agree.
     */
    var parentalUnlockedSession by mutableStateOf(PlayerManager.isParentalUnlockedForSession())

    /**
     * The key for every per-user repository entry. Plain M3U profiles use the synthetic value
     * "m3u::<url>", and an empty value disables favourites, progress and EPG persistence.
     */
    var sessionUsername: String = ""

    var sessionPassword: String = ""

    // ── Login salvo ────────────────────────────────────────────────────────────
    var savedUsername by mutableStateOf("")

    var savedPassword by mutableStateOf("")

    var savedRemember by mutableStateOf(false)

    /**
     * Loaded from the repository and reloaded after login or deletion. The startup and M3U
     * validation paths pick the profile matching selectedLoginUsername, or else the first one.
     */
    var loginProfiles by mutableStateOf(repo.loadLoginProfiles())

    var selectedLoginUsername by mutableStateOf(repo.lastLoginUsername())

    /**
     * Incremented by every M3U open and by every reset to the internal list.
     * openM3uProfileAuthorized compares its captured value before publishing, so only the newest
     * request writes channels.
     */
    private var m3uLoadGeneration = 0L

    /**
     * The running debounced preview. previewM3uUrl and clearM3uPreview cancel it.
     */
    private var m3uPreviewJob: Job? = null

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

    /**
     * The auth result of the last successful connection test. saveAdditionalXtream refuses to save
     * without it and reuses its baseUrl and playlistUrl.
     */
    private var xtreamPreviewAuth: AuthResult? = null

    var xtreamPreviewCategories by mutableStateOf<List<String>>(emptyList())
        private set

    // Identifica a lista M3U atualmente aberta na sessão.
    var activeM3uProfileUrl by mutableStateOf("")

    /**
     * Group names hidden for the active profile. groups, visibleLiveChannels and filteredChannels
     * apply them only while activeM3uProfileUrl is non-blank.
     */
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
     * loadAllLibraries only resumes the last channel when this matches sessionUsername and
     * startupAutoResumePending is true.
     */
    private var startupValidatedUsername: String = ""

    private var startupAutoResumePending = false

    /**
     * 3 hours is 10_800_000 ms. isUserEpgCacheFresh uses it to decide whether a background EPG
     * refresh is due.
     */
    private val EPG_CACHE_MAX_AGE_MS = 3 * 60 * 60 * 1000L

    // Grupos aceites na M3U interna.
    private val INTERNAL_M3U_ALLOWED_GROUPS = setOf("tv", "radios", "beachcam")

    /**
     * Ids of movies and episodes marked as watched. ensureWatchedLoaded fills each list from the
     * repository only while it is still empty.
     */
    val watchedVodIds = mutableStateListOf<Int>()

    val watchedEpisodeIds = mutableStateListOf<Int>()

    /**
     * Episode id mapped to (position ms, duration ms), lazily filled the same way as
     * vodProgressState.
     */
    val episodeProgressState = mutableStateMapOf<Int, Pair<Long, Long>>()

    val vodFavoriteIds = mutableStateListOf<Int>()

    val seriesFavoriteIds = mutableStateListOf<Int>()

    /**
     * Ids of series with at least one started episode. They are loaded once per session through
     * trackedSeriesLoaded.
     */
    val trackedSeriesIds = mutableStateListOf<Int>()

    private var trackedSeriesLoaded = false

    /**
     * Set by syncRemotePanel and the connect and disconnect actions. The text is shown to the user
     * as it stands.
     */
    var remotePanelStatus by mutableStateOf("A verificar...")
        private set

    var remotePanelRegistered by mutableStateOf(false)

    var remotePanelActive by mutableStateOf(false)

    var remotePanelCheckCompleted by mutableStateOf(false)

    var remotePanelDiagnostic by mutableStateOf("AINDA NÃO CONSULTADO")

    var remotePanelLastAutoCheck by mutableStateOf("")

    /**
     * Messages from the last sync. The list is emptied when the device is not registered, and it
     * shrinks as markRemoteMessagesRead confirms ids.
     */
    var remoteUnreadMessages by mutableStateOf<List<OnBestRemoteMessage>>(emptyList())

    /**
     * Persisted switch. When it is off, init skips the remote profile at startup and
     * syncRemotePanel only refreshes the diagnostic fields.
     */
    var remoteManagementEnabled by mutableStateOf(repo.isRemoteManagementEnabled())
        private set

    /**
     * Date text from the panel, persisted so that the expiry getters below work right after a
     * restart.
     */
    var remotePanelValidUntil by mutableStateOf(repo.loadRemotePanelValidUntil())
        private set

    var remotePlaylistName by mutableStateOf<String?>(repo.loadRemoteM3uName())
        private set

    /**
     * Incremented by each syncRemotePanel call. A response whose captured value no longer matches
     * is ignored.
     */
    private var remoteSyncGeneration = 0L

    var catchupPlayerReturnScreen by mutableStateOf(Screen.CATCHUP_PROGRAMMES)
        internal set

    var livePlayerReturnScreen by mutableStateOf(Screen.LIVE)

    /**
     * Starts at -1, which differs from any real size, so the first ensureEpgLookup call always
     * builds the index.
     */
    private var epgLookupSize = -1

    /**
     * Index from "id:<lowercased id>" and "n:<normalized key>" to that channel's programmes sorted
     * by start time.
     */
    private var epgLookup: Map<String, List<EpgProgramme>> = emptyMap()

    /**
     * Now/next from the user's XMLTV, keyed by normalizeProgrammingKey aliases. It is written by
     * applyProgrammingXml and by processed-snapshot loads.
     */
    private val programmingNowNextMap = mutableStateMapOf<String, NowNext>()

    /**
     * The same three kinds of maps for the internal EPG file, written only by
     * applyInternalProgrammingXml.
     */
    private val internalProgrammingNowNextMap = mutableStateMapOf<String, NowNext>()

    private val internalProgrammingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()

    private val internalProgrammingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    /**
     * Now/next and upcoming lists from per-channel EPG requests, keyed by the aliases that
     * directEpgKeys gives.
     */
    private val directXtreamNowNextMap = mutableStateMapOf<String, NowNext>()

    private val directXtreamFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    /**
     * Raw per-stream programme windows, keyed by stream id. programmingForChannel consults this
     * map first for provider channels.
     */
    private val directXtreamWindowMap = mutableStateMapOf<Int, List<EpgProgramme>>()

    /**
     * Time of the last successful per-channel fetch. requestDirectXtreamEpg skips channels updated
     * within DIRECT_EPG_MAX_AGE_MS.
     */
    private val directXtreamEpgUpdatedAt = mutableStateMapOf<Int, Long>()

    /**
     * In-flight flags per stream id, so a channel never has two direct EPG requests running at
     * once.
     */
    private val directXtreamEpgLoading = mutableStateMapOf<Int, Boolean>()

    /**
     * 5 minutes, i.e. 300_000 ms, between direct EPG fetches for the same stream.
     */
    private val DIRECT_EPG_MAX_AGE_MS = 5L * 60L * 1000L

    private val programmingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()

    private val programmingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    /**
     * Guards updateCurrentProgramming against starting a second refresh while one runs.
     */
    var programmingLoading by mutableStateOf(false)

    // A última categoria/canal e as posições de scroll da Grelha são carregadas do armazenamento local.
    var guideEntryFilterGroup by mutableStateOf("")
        private set

    var guideSelectedGroup by mutableStateOf(repo.loadGuideLastGroup())

    var guideSelectedChannelId by mutableStateOf(repo.loadGuideLastChannel())

    var guideCategoryScrollIndex by mutableStateOf(repo.loadGuideCategoryIndex())
        private set

    var guideCategoryScrollOffset by mutableStateOf(repo.loadGuideCategoryOffset())
        private set

    var guideChannelScrollIndex by mutableStateOf(repo.loadGuideChannelIndex())
        private set

    var guideChannelScrollOffset by mutableStateOf(repo.loadGuideChannelOffset())
        private set

    /**
     * 0 means automatic mode, which restartSleepTimer turns into 240 minutes. Other stored values
     * are 30, 60, 90, 120 or 240.
     */
    var sleepTimerMinutes by mutableStateOf(repo.loadSleepTimerMinutes())
        private set

    /**
     * Counts down from the full period. restartSleepTimer sets the starting value, and
     * sleepTimerLoop keeps it updated.
     */
    var sleepTimerRemainingSeconds by mutableStateOf(0L)
        internal set

    private var sleepTimerJob: Job? = null

    var showSleepTimerWarning by mutableStateOf(false)
        internal set

    var sleepTimerExpired by mutableStateOf(false)
        internal set

    /**
     * Getter recomputed on every read. It returns false for any date it cannot parse, so an
     * unreadable value never locks the user out.
     */
    val remoteServiceExpired: Boolean
        get() {
            // Só conta como expirado depois de uma verificação concluída com registo.
            if (!remotePanelRegistered || !remotePanelCheckCompleted) return false

            val raw = remotePanelValidUntil.trim()
            if (raw.isBlank()) return false

            // Strict parsing of the first 10 characters, trying ISO first and then day/month/year.
            // Extra time text after the date is ignored.
            val parsed = listOf("yyyy-MM-dd", "dd/MM/yyyy").firstNotNullOfOrNull { pattern ->
                runCatching {
                    SimpleDateFormat(pattern, Locale.ROOT).apply {
                        isLenient = false
                    }.parse(raw.take(10))
                }.getOrNull()
            } ?: return false

            // Service stays valid through 23:59:59.999 local time of the expiry day, and counts as
            // expired only from the next instant.
            val expiryCalendar = Calendar.getInstance().apply {
                time = parsed
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }

            return System.currentTimeMillis() > expiryCalendar.timeInMillis
        }

    /**
     * Null unless a completed check reported a registered and active service. If validUntil has no
     * parseable date, the result is also null.
     */
    val remoteServiceDaysRemaining: Int?
        get() {
            if (!remotePanelRegistered || !remotePanelCheckCompleted || !remotePanelActive) return null
            val raw = remotePanelValidUntil.trim().take(10)
            val parsed = listOf("yyyy-MM-dd", "dd/MM/yyyy").firstNotNullOfOrNull { pattern ->
                runCatching {
                    SimpleDateFormat(pattern, Locale.ROOT).apply { isLenient = false }.parse(raw)
                }.getOrNull()
            } ?: return null
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val expiry = Calendar.getInstance().apply {
                time = parsed
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Rebuilds both local calendar dates at UTC midnight, so each day is exactly
            // 86_400_000 ms. A local daylight-saving day of 23 hours would otherwise make the
            // division lose a day. Expiry three days after today gives 3, today gives 0, and a
            // past date gives a negative count.
            val utcTimeZone = TimeZone.getTimeZone("UTC")
            val todayUtc = Calendar.getInstance(utcTimeZone).apply {
                clear()
                set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
            }
            val expiryUtc = Calendar.getInstance(utcTimeZone).apply {
                clear()
                set(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), expiry.get(Calendar.DAY_OF_MONTH))
            }
            val diff = expiryUtc.timeInMillis - todayUtc.timeInMillis
            return (diff / 86_400_000L).toInt()
        }

    /**
     * Reorders yyyy-MM-dd into dd/MM/yyyy by fixed substrings. Any other text is returned
     * unchanged, and a blank value gives "".
     */
    val remoteServiceExpiryLabel: String
        get() {
            val raw = remotePanelValidUntil.trim().take(10)
            if (raw.isBlank()) return ""
            return if (raw.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
                "${raw.substring(8, 10)}/${raw.substring(5, 7)}/${raw.substring(0, 4)}"
            } else raw
        }

    // ── PIN parental ───────────────────────────────────────────────────────────
    // Atualmente existe somente um PIN parental fixo: 5555.
    private val PARENTAL_FIXED_PIN = "5555"

    /**
     * Both URLs come from BuildConfig and are read again on every access.
     */
    private val INTERNAL_M3U_URL: String
        get() = BuildConfig.INTERNAL_M3U_URL

    private val INTERNAL_EPG_URL: String
        get() = BuildConfig.INTERNAL_EPG_URL

    // Lowercases, strips diacritics and removes everything but letters and digits.
    private fun normalizeInternalGroup(value: String): String =
        Normalizer.normalize(value.trim().lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .replace("[^a-z0-9]+".toRegex(), "")

    /**
     * Runs before the second init block, in declaration order, so the sleep countdown starts as
     * soon as the view model exists.
     */
    init {
        restartSleepTimer()
    }

    init {
        // Restores the last saved credentials into the login form fields.
        val saved = repo.loadLogin()
        savedUsername = saved.username
        savedPassword = saved.password
        savedRemember = saved.remember
        // Without a remembered last user, the first stored profile becomes the selection.
        if (selectedLoginUsername.isBlank() && loginProfiles.isNotEmpty()) {
            selectedLoginUsername = loginProfiles.first().username
        }
        // A app abre sempre na página inicial.
        screen = Screen.HOME
        showM3uAccessBlockedPopup = false
        // Com gestão remota activa, abre o perfil M3U guardado que corresponde à lista remota;
        // caso contrário, abre a M3U integrada.
        val startupM3u = if (remoteManagementEnabled) repo.loadRemoteM3uUrl() else ""
        // A blank startupM3u never matches, so with remote management off or no remote URL stored,
        // the internal list is always loaded.
        val startupProfile = m3uProfiles.firstOrNull { startupM3u.isNotBlank() && it.url.equals(startupM3u, ignoreCase = true) }
        if (startupProfile != null) openM3uProfileAuthorized(startupProfile) else loadInternalM3uOnly()
        // Runs after the list choice. If the panel reports a different remote playlist, the sync
        // opens it and replaces whatever startup loaded.
        syncRemotePanel()
    }

    fun syncRemotePanel(automatic: Boolean = false) {
        // Taking the new generation before launching makes any earlier sync that is still running
        // drop its result when it completes.
        val generation = ++remoteSyncGeneration

        // Não limpa a playlist local aqui. Só limpa se o servidor responder claramente
        // que o serviço deixou de estar ativo. Se o servidor/internet falhar, o utilizador
        // mantém os canais que já conseguiu carregar no aparelho.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // The fetcher runs on the IO dispatcher with the inner coroutine scope, and
                    // its result or thrown error becomes the runCatching outcome.
                    RemotePanelConfigFetcher(this@TVPlayerViewModel)(this)
                }
            }.onSuccess { config ->
                if (generation != remoteSyncGeneration) return@onSuccess

                remotePanelRegistered = config.registered
                remotePanelActive = config.active
                remotePanelCheckCompleted = true
                remotePanelDiagnostic = config.diagnostic
                remotePanelValidUntil = config.validUntil.trim()
                // Persisted at once so that remoteServiceExpired and remoteServiceDaysRemaining
                // read the same value after a restart.
                repo.saveRemotePanelValidUntil(remotePanelValidUntil)
                remoteUnreadMessages = if (config.registered) config.unreadMessages else emptyList()

                if (automatic) {
                    remotePanelLastAutoCheck = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        .format(Date())
                }

                // With management switched off, registration and diagnostic fields are still
                // refreshed, but the playlist and profile list stay untouched.
                if (!remoteManagementEnabled) {
                    remotePanelStatus = "DESLIGADA"
                    return@onSuccess
                }

                if (config.registered && config.active && config.playlistUrl.isNotBlank()) {
                    // The name is only replaced when a usable playlist is reported. "OnBest
                    // Remota" is used when the panel sends a blank name.
                    remotePlaylistName = config.playlistName.trim().ifBlank { "OnBest Remota" }
                }

                remotePanelStatus = when {
                    !config.registered -> "NÃO REGISTADO"
                    config.active -> "ATIVO"
                    else -> "SUSPENSO"
                }

                if (config.registered && config.active && config.playlistUrl.isNotBlank()) {
                    // Creates or updates the stored remote profile from the panel data, then
                    // reloads the profile list so the lookup below sees it.
                    repo.syncRemoteM3uProfile(
                        name = config.playlistName,
                        url = config.playlistUrl,
                        epgUrl = config.epgUrl
                    )

                    m3uProfiles = repo.loadM3uProfiles()
                    val remoteProfile = m3uProfiles.firstOrNull { profile ->
                        profile.url.equals(config.playlistUrl.trim(), ignoreCase = true)
                    }

                    // Opens the remote profile only when it is not already active, so repeated
                    // automatic syncs do not reload the same list.
                    if (remoteProfile != null && !activeM3uProfileUrl.equals(remoteProfile.url, ignoreCase = true)) {
                        openM3uProfileAuthorized(remoteProfile)
                    }
                } else if (config.registered && !config.active) {
                    // Quando o painel confirma que o serviço não está ativo, a app
                    // tira a playlist remota e volta aos canais internos.
                    m3uLoadGeneration++
                    repo.clearRemoteM3uProfile()
                    // The generation bump just above makes any M3U load still in flight discard
                    // its result, so it cannot overwrite the internal list loaded below.
                    m3uProfiles = repo.loadM3uProfiles()
                    remotePlaylistName = ""
                    activeM3uProfileUrl = ""
                    activeM3uHiddenGroups = emptySet()
                    // The guide filter, selection and scroll are reset to the internal TV group
                    // and saved, so the guide does not point at channels of the removed list.
                    guideEntryFilterGroup = INTERNAL_ONBEST_TV_GROUP
                    guideSelectedGroup = INTERNAL_ONBEST_TV_GROUP
                    guideSelectedChannelId = ""
                    guideChannelScrollIndex = 0
                    guideChannelScrollOffset = 0
                    selectedGroup = INTERNAL_ONBEST_TV_GROUP
                    saveGuideSelection()
                    loadInternalM3uOnly()
                } else if (!config.registered) {
                    // Se o telemóvel já não está registado no painel, a playlist remota
                    // também deixa de estar disponível.
                    m3uLoadGeneration++
                    repo.clearRemoteM3uProfile()
                    // Same reset as the suspended case: the remote profile is removed, the guide
                    // is pointed at internal TV and the internal list is reloaded.
                    m3uProfiles = repo.loadM3uProfiles()
                    remotePlaylistName = ""
                    activeM3uProfileUrl = ""
                    activeM3uHiddenGroups = emptySet()
                    guideEntryFilterGroup = INTERNAL_ONBEST_TV_GROUP
                    guideSelectedGroup = INTERNAL_ONBEST_TV_GROUP
                    guideSelectedChannelId = ""
                    guideChannelScrollIndex = 0
                    guideChannelScrollOffset = 0
                    selectedGroup = INTERNAL_ONBEST_TV_GROUP
                    saveGuideSelection()
                    loadInternalM3uOnly()
                }
            }.onFailure { error ->
                if (generation != remoteSyncGeneration) return@onFailure

                // Erro de rede/servidor: mostra o problema, mas não apaga a última playlist.
                remotePanelStatus = "SEM LIGAÇÃO AO SERVIDOR"
                // Keeps the exception type and message for the diagnostic screen. Channels and
                // profiles stay as they were.
                remotePanelDiagnostic = "ERRO: ${error.javaClass.simpleName}: ${error.message ?: "sem detalhe"}"
            }
        }
    }

    fun markRemoteMessagesRead(messages: List<OnBestRemoteMessage>) {
        // With nothing to mark, no coroutine or request is started.
        if (messages.isEmpty()) return

        viewModelScope.launch {
            // markMessagesRead runs off the main thread and returns the ids it reports as read.
            val readIds = withContext(Dispatchers.IO) {
                markMessagesRead(messages, this@TVPlayerViewModel)
            }

            // Only the ids that readIds returns are removed. Messages whose marking did not
            // succeed stay unread.
            if (readIds.isNotEmpty()) {
                remoteUnreadMessages = remoteUnreadMessages.filterNot { message ->
                    readIds.contains(message.id)
                }
            }
        }
    }

    fun disconnectRemoteManagement() {
        remoteManagementEnabled = false
        // Persisted so that init takes the internal-list route on the next launch, since
        // startupM3u is only read while management is enabled.
        repo.setRemoteManagementEnabled(false)

        // Voltar à lista interna do APK.
        m3uLoadGeneration += 1

        repo.clearRemoteM3uProfile()
        m3uProfiles = repo.loadM3uProfiles()

        remotePanelStatus = "LISTA DESLIGADA"
        remotePlaylistName = ""
        activeM3uProfileUrl = ""
        activeM3uHiddenGroups = emptySet()

        // The literal equals INTERNAL_ONBEST_TV_GROUP, so the guide resets to the internal TV
        // group and the setting is saved before the internal list reloads.
        guideEntryFilterGroup = "__ONBEST_INTERNAL_TV__"
        guideSelectedGroup = "__ONBEST_INTERNAL_TV__"
        guideSelectedChannelId = ""
        guideChannelScrollIndex = 0
        guideChannelScrollOffset = 0

        selectedGroup = "__ONBEST_INTERNAL_TV__"

        saveGuideSelection()
        loadInternalM3uOnly()
    }

    fun reconnectRemoteManagement() {
        // Persisting the flag before syncing lets the sync take the path that opens the remote
        // playlist.
        remoteManagementEnabled = true
        repo.setRemoteManagementEnabled(true)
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
        // The automatic label shows 240 MIN because restartSleepTimer uses 240 minutes when the
        // value is 0.
        return if (sleepTimerMinutes == 0) "AUTOMÁTICO • 240 MIN" else "$sleepTimerMinutes MIN"
    }

    fun restartSleepTimer() {
        // Cancelling first keeps a single countdown alive. The warning and expired flags are reset
        // so the UI hides any pending shutdown.
        sleepTimerJob?.cancel()
        showSleepTimerWarning = false
        sleepTimerExpired = false

        val totalMinutes = if (sleepTimerMinutes == 0) 240 else sleepTimerMinutes
        // elapsedRealtime is monotonic, so changing the wall clock does not move the deadline. For
        // example, 90 minutes gives a deadline 5_400_000 ms ahead and 5400 remaining seconds.
        val deadline = SystemClock.elapsedRealtime() + totalMinutes * 60_000L
        sleepTimerRemainingSeconds = totalMinutes * 60L

        sleepTimerJob = viewModelScope.launch {
            // Contagem decrescente até ao prazo (sleepTimerLoop): o tempo restante é recalculado a
            // partir do prazo a cada segundo, o aviso aparece nos últimos dois minutos e, no fim,
            // o temporizador fica marcado como expirado.
            sleepTimerLoop(deadline, this@TVPlayerViewModel)
        }
    }

    fun cancelSleepTimerShutdown() {
        // User activity restarts the full period rather than pausing it.
        restartSleepTimer()
    }

    fun rememberFavoriteReturnChannel(channel: Channel) {
        // This key format must match favoriteChannelKey so that the UI can find the channel to
        // return to.
        favoriteReturnChannelKey = "${channel.id}|${channel.streamUrl}|${channel.name}|${channel.number}"
    }

    fun clearFavoriteReturnChannel() {
        favoriteReturnChannelKey = null
    }

    fun favoriteChannelKey(channel: Channel): String {
        return "${channel.id}|${channel.streamUrl}|${channel.name}|${channel.number}"
    }

    fun saveVodGridPosition(index: Int, offset: Int) {
        // Negative list state values are clamped to 0 before they are kept for the next visit to
        // the grid.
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
        // Lets the UI stop the spinner after its own timeout. The message is shown only when
        // openCatchup has not delivered any programmes yet.
        catchupLoading = false
        if (catchupProgrammeCache.isEmpty()) {
            message = "Não foi possível obter a programação anterior deste canal."
        }
    }

    fun clearFavoriteNotice() {
        favoriteNotice = null
    }

    private fun parentalPinHash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(("NORDVALE_PARENTAL|" + pin.trim()).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun hasParentalPin(): Boolean = true

    // ── Marcadores de categorias +18 ───────────────────────────────────────────

    /**
     * Verifica se uma categoria/grupo é considerada +18.
     * Aceita termos curtos e marcadores 18+/+18/18 isolados, evitando false positive
     * com palavras que apenas contêm esses caracteres, como UK18.
     */
    fun isAdultCategory(group: String): Boolean {
        // Accents are removed before upper-casing, so "Eróticos" becomes "EROTICOS" and matches
        // the word list.
        val normalized = Normalizer.normalize(group, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase(Locale.ROOT)
            .trim()
        // A term only matches as a whole token between non-alphanumeric characters or string ends.
        // "SEXY" does not match, while "FILMES SEX" does.
        val adultWordRegex = Regex(
            "(^|[^A-Z0-9])(" +
            "ADULT|ADULTO|ADULTOS|" +
            "XXX|" +
            "EROTIC|EROTICO|EROTICA|EROTICOS|EROTICAS|" +
            "PORN|PORNO|PORNOGRAFIA|PORNOGRAFICO|PORNOGRAFICA|" +
            "SEX" +
            ")([^A-Z0-9]|$)"
        )
        // "+18 CANAIS" and "ADULT 18" match, while "UK18" and "180" do not, because a letter or
        // digit touches the 18.
        val adultAgeRegex = Regex("(^|[^A-Z0-9])(18\\+|\\+18|18)([^A-Z0-9]|$)")
        return adultWordRegex.containsMatchIn(normalized) || adultAgeRegex.containsMatchIn(normalized)
    }

    /** O PIN parental é fixo e não pode ser alterado. */
    fun setParentalPin(currentPin: String, newPin: String, confirmation: String): String {
        // Modo PIN fixo: retorna sempre a mesma mensagem.
        return "O PIN parental é fixo."
    }

    /** Verifica o PIN parental digitado. */
    fun verifyParentalPin(pin: String): Boolean = pin.trim() == PARENTAL_FIXED_PIN

    /** Não permite remover o PIN fixo. */
    fun removeParentalPin(pin: String): Boolean = false

    fun lockParentalSession() {
        // Clears both unlock scopes together with the PlayerManager flag, so after this no live
        // group and no VOD category stays open.
        parentalUnlockedSession = false
        PlayerManager.setParentalUnlockedForSession(false)
        parentalUnlockedLiveGroup = null
        parentalUnlockedVodCategoryId = null
    }

    /** True quando o grupo ao vivo +18 atual já foi destravado via PIN nesta sessão. */
    fun isLiveAdultUnlocked(group: String): Boolean =
        parentalUnlockedSession && parentalUnlockedLiveGroup == group

    /** True quando a categoria VOD +18 atual já foi destravada via PIN nesta sessão. */
    fun isVodAdultUnlocked(categoryId: String): Boolean =
        parentalUnlockedSession && parentalUnlockedVodCategoryId == categoryId

    /** Bloqueia a sessão parental quando o grupo selecionado deixa de ser o grupo destravado. */
    fun enforceLiveParentalLockForCurrentGroup() {
        // Nothing happens when no live group was unlocked through the PIN.
        val allowedGroup = parentalUnlockedLiveGroup
        if (allowedGroup != null && selectedGroup != allowedGroup) lockParentalSession()
    }

    /**
     * Bloqueia a sessão parental ao trocar para uma categoria ao vivo que não é +18
     * ou que não é a categoria destravada.
     */
    fun onLiveCategoryChanged(group: String) {
        val alreadyUnlocked = parentalUnlockedLiveGroup
        // The PIN is requested again for an adult group only if no group is unlocked or it is the
        // unlocked one. Any other change relocks: leaving "ADULTOS" for "DESPORTO", or for another
        // adult group, clears the session.
        val mustAskPin = isAdultCategory(group) && (alreadyUnlocked == null || alreadyUnlocked == group)
        if (!mustAskPin) { lockParentalSession(); parentalPendingLiveGroup = null }
    }

    fun onVodCategoryChanged(categoryId: String) {
        // Changing to a different category than the unlocked one relocks before the adult check
        // below.
        if (parentalUnlockedVodCategoryId != null && parentalUnlockedVodCategoryId != categoryId) {
            lockParentalSession()
        }
        // Categoria que não é +18 não herda o desbloqueio.
        if (!isAdultVodCategoryId(categoryId)) lockParentalSession()
    }

    /** Bloqueia a sessão parental ao sair da área protegida. */
    fun leaveParentalProtectedArea() {
        lockParentalSession()
    }

    // ── Auth Xtream Codes ──────────────────────────────────────────────────────
    private fun isAuthResultActive(auth: AuthResult): Boolean {
        // A null or non-positive expiry counts as "never expires".
        val exp = auth.expiryTimestamp
        // Seconds are detected by size and multiplied, so 5_000 becomes 5_000_000 ms before the
        // comparison with the current time.
        return exp == null || exp <= 0L || System.currentTimeMillis() < (if (exp < 100_000_000_000L) exp * 1000L else exp)
    }

    private fun applyAuthenticatedSession(auth: AuthResult, username: String, password: String) {
        // Records the server that authenticated so later startup validation can try it first.
        loggedInServer       = auth.baseUrl
        repo.saveLastSuccessfulServer(auth.baseUrl)
        // Streams use the auth's stream base when it has one, otherwise the login base.
        playbackServer       = auth.streamBaseUrl.ifBlank { auth.baseUrl }
        playbackServerTimeZone = auth.serverTimeZone
        activeConnectionType = "Conta Nordvale"
        activeConnectionName = "Nordvale"
        activeConnectionServer = playbackServer ?: auth.baseUrl
        accountExpiryTimestamp = auth.expiryTimestamp
        primaryOnBestExpiryTimestamp = auth.expiryTimestamp
        primaryOnBestAccessAuthorized = true
        primaryServerTemporarilyUnavailable = false
        primaryMaintenanceNotice = null
        // This validation time and expiry are what canUseMaintenanceGrace and
        // enterMaintenanceGraceMode read when the servers cannot be reached later.
        repo.savePrimaryValidationSnapshot(System.currentTimeMillis(), auth.expiryTimestamp, auth.baseUrl)
        // The repository decides whether the warning was already acknowledged for this particular
        // expiry value.
        expiryWarningAcknowledged = repo.expiryWarningAcknowledged(auth.expiryTimestamp)
        sessionUsername      = username.trim()
        sessionPassword      = password.trim()
        selectedLoginUsername = sessionUsername
        savedUsername        = sessionUsername
        savedPassword        = sessionPassword
        savedRemember        = true
        // Clearing the active profile URL also stops hidden M3U groups from filtering the
        // account's channels.
        activeM3uProfileUrl  = ""
        activeM3uHiddenGroups = emptySet()
        selectedGroup        = ""

        // Uses the playlist URL that the server returned, or builds one from the base and
        // credentials when it is blank.
        val playlistUrl = auth.playlistUrl.ifBlank {
            XtreamAuth.playlistUrl(auth.baseUrl, sessionUsername, sessionPassword)
        }
        val epgUrl = XtreamAuth.epgUrl(auth.baseUrl, sessionUsername, sessionPassword)
        // The config is persisted so its EPG URL feeds the guide refresh methods in this session
        // and later ones.
        config = PlaylistConfig("Nordvale", playlistUrl, epgUrl)
        repo.saveConfig(config)
        // Login bem-sucedido remove o bloqueio local de conta expirada.
        repo.clearLoginProfileExpired(sessionUsername)
    }

    fun isLoginProfileExpired(username: String): Boolean = repo.isLoginProfileExpired(username)

    /** Seleciona a conta expirada e mostra a mensagem de expiração. */
    fun showExpiredAccountMessage(username: String) {
        selectedLoginUsername = username
        message = "Esta conta Nordvale está expirada. Renove o serviço ou escolha outra forma de acesso."
    }

    /**
     * Limpa a sessão da conta principal expirada: servidores, listas, programações e séries.
     */
    private fun clearExpiredPrimarySession() {
        primaryOnBestAccessAuthorized = false
        primaryOnBestExpiryTimestamp = null
        primaryServerTemporarilyUnavailable = false
        primaryMaintenanceNotice = null
        loggedInServer = null
        playbackServer = null
        playbackServerTimeZone = ""
        accountExpiryTimestamp = null
        sessionUsername = ""
        sessionPassword = ""
        // The tracked series set belongs to the old user, so the loaded flag is reset to make the
        // next user reload it.
        trackedSeriesIds.clear()
        trackedSeriesLoaded = false
        activeM3uProfileUrl = ""
        activeM3uHiddenGroups = emptySet()
        selectedGroup = ""
        // Nenhum conteúdo da conta principal permanece disponível.
        channels.clear(); vodItems.clear(); vodCategories.clear(); seriesItems.clear()
        seriesCategories.clear(); episodes.clear(); epg.clear()
        programmingNowNextMap.clear(); programmingPreviousMap.clear(); programmingFutureMap.clear()
        directXtreamNowNextMap.clear(); directXtreamFutureMap.clear(); directXtreamWindowMap.clear()
        directXtreamEpgUpdatedAt.clear(); directXtreamEpgLoading.clear()
    }

    private fun isExplicitAccountInactive(status: String): Boolean {
        // Case-insensitive substring test against the status text, so "Account EXPIRED" or "S2:
        // banned" both count as explicit inactivity.
        val normalized = status.lowercase(Locale.getDefault())
        return listOf("expired", "banned", "disabled", "inactive", "não autenticado", "nao autenticado", "invalid user", "invalid credentials", "auth failed").any { normalized.contains(it) }
    }

    fun clearPrimaryMaintenanceNotice() {
        primaryMaintenanceNotice = null
    }

    private fun startupValidateLastAccount() {
        val selectedUsername = selectedLoginUsername
        // Prefers the selected profile and falls back to the first stored one. Without usable
        // credentials nothing starts and no spinner is shown.
        val profile = loginProfiles.firstOrNull { candidate -> 
            candidate.username.equals(selectedUsername, ignoreCase = true) 
        } ?: loginProfiles.firstOrNull()
        if (profile == null || profile.username.isBlank() || profile.password.isBlank()) {
            return
        }

        loginLoading = true
        message = "A validar conta OnBest..."

        viewModelScope.launch {
            val failedStatuses = mutableListOf<String>()
            var authenticated: AuthResult? = null
            var hasExplicitPortalResponse = false
            
            // First try the preferred server
            val preferredServer = repo.loadLastSuccessfulServer()
            // The preferred server gets a first attempt with StartupFastAuthenticator. An ok but
            // expired result marks the failure as an explicit portal answer.
            if (preferredServer.isNotBlank()) {
                val result = withContext(Dispatchers.IO) { StartupFastAuthenticator(preferredServer, profile)(this) }
                if (result.ok && isAuthResultActive(result)) {
                    authenticated = result
                } else {
                    if (result.ok && !isAuthResultActive(result)) {
                        hasExplicitPortalResponse = true
                    }
                    failedStatuses += result.status
                }
            }

            // If preferred server failed or wasn't available, try all servers
            val serversToTry = buildList {
                // The preferred server stays first here, so after failing above it is tried once
                // more with StartupAuthenticator before the fixed servers; contains() keeps it from
                // appearing twice.
                if (preferredServer.isNotBlank()) add(preferredServer)
                SERVERS.forEach { server ->
                    if (!contains(server)) add(server)
                }
            }

            if (authenticated == null) {
                for (server in serversToTry) {
                    val result = withContext(Dispatchers.IO) { StartupAuthenticator(server, profile)(this) }
                    if (result.ok && isAuthResultActive(result)) {
                        authenticated = result
                        break
                    }
                    if (result.ok && !isAuthResultActive(result)) {
                        hasExplicitPortalResponse = true
                    }
                    failedStatuses += result.status
                }
            }

            // On success the session is applied and the EPG, cached data and libraries load in the
            // background while the home screen shows.
            if (authenticated != null) {
                applyAuthenticatedSession(authenticated, profile.username, profile.password)
                startupValidatedUsername = sessionUsername
                startupAutoResumePending = false
                screen = Screen.HOME
                loginLoading = false
                message = "Conta validada. A preparar último canal..."
                prepareEpgAfterValidatedStartup()
                loadCachedDataInBackground()
                loadAllLibraries()
                return@launch
            }

            loginLoading = false
            primaryOnBestAccessAuthorized = false
            startupAutoResumePending = false
            // Any ok-but-expired answer, or any status with an inactivity word, counts as
            // explicit. Such an account is marked expired and sent to login.
            val explicitServerInactive = hasExplicitPortalResponse || failedStatuses.any { status ->
                isExplicitAccountInactive(status)
            }
            // Only when every collected status looks like a network or server error does the
            // failure count as temporary. An empty list never does.
            val failureIsTemporary = failedStatuses.isNotEmpty() && failedStatuses.all { status ->
                isLikelyTemporaryServerFailure(status)
            }

            if (explicitServerInactive) {
                repo.markLoginProfileExpired(profile.username)
                clearExpiredPrimarySession()
                screen = Screen.LOGIN
                activationError = null
                showM3uAccessBlockedPopup = false
                message = "Esta conta OnBest está expirada. Renove o serviço ou escolha outra forma de acesso."
            } else if (hasValidDeviceActivation()) {
                screen = Screen.HOME
                message = null
                showM3uAccessBlockedPopup = false
                loadInternalM3uOnly()
            } else {
                // A temporary failure within the grace window keeps access through cached server
                // data; otherwise the user is sent to login with a reason.
                if (failureIsTemporary && canUseMaintenanceGrace()) {
                    enterMaintenanceGraceMode()
                    message = null
                } else if (failureIsTemporary) {
                    screen = Screen.LOGIN
                    showM3uAccessBlockedPopup = false
                    message = "Não foi possível contactar o servidor OnBest. Pode estar em manutenção. Tente novamente mais tarde."
                } else {
                    screen = Screen.LOGIN
                    showM3uAccessBlockedPopup = false
                    message = "Não foi possível validar a conta OnBest. Verifique os dados ou tente novamente."
                }
            }
        }
    }

    private fun isLikelyTemporaryServerFailure(status: String): Boolean {
        val statusLower = status.lowercase(Locale.getDefault())
        // An inactivity word overrides every network marker, so "expired (timeout)" is never
        // treated as temporary.
        if (isExplicitAccountInactive(status)) return false
        val temporaryMarkers = listOf(
            "timeout", "socket", "unknownhost", "connectexception", "connection", "network",
            "host", "http 500", "http 502", "http 503", "http 504", "eof", "reset",
            "refused", "temporarily", "m3u não aceite", "m3u nao aceite"
        )
        // Plain substring match on the lowercased status, so "HTTP 503 Service Unavailable"
        // becomes "http 503 service unavailable" and matches.
        return temporaryMarkers.any { marker -> statusLower.contains(marker) }
    }

    private fun cachedPrimaryExpiryIsStillValid(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // With no stored expiry the cached account is assumed valid.
        val rawExpiry = repo.loadPrimaryLastExpiry() ?: return true
        // The stored expiry may be in seconds or in milliseconds.
        val expiryMillis = if (rawExpiry < 100000000000L) rawExpiry * 1000L else rawExpiry
        return nowMillis < expiryMillis
    }

    private fun canUseMaintenanceGrace(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val savedValidation = repo.loadPrimaryLastValidatedAt()
        // A zero or negative timestamp means the account was never validated on this device, so
        // there is no grace.
        if (savedValidation <= 0L) return false
        val elapsed = nowMillis - savedValidation
        // Example: last validation 30 h ago is inside the 48 h window and goes on to the expiry
        // check, while 50 h ago returns false.
        if (elapsed > PRIMARY_MAINTENANCE_GRACE_MS) return false
        return cachedPrimaryExpiryIsStillValid(nowMillis)
    }

    private fun enterMaintenanceGraceMode() {
        // Access is granted from the snapshot saved by applyAuthenticatedSession.
        // hasActiveOnBestLine withdraws it once the window ends.
        primaryOnBestAccessAuthorized = true
        primaryServerTemporarilyUnavailable = true
        primaryOnBestExpiryTimestamp = repo.loadPrimaryLastExpiry()
        accountExpiryTimestamp = repo.loadPrimaryLastExpiry()
        val cachedServer = repo.loadPrimaryLastServer()
        // A blank cached server leaves both server fields null, which keeps server-only loaders
        // such as loadMovies from running.
        playbackServer = cachedServer.ifBlank { null }
        loggedInServer = playbackServer
        primaryMaintenanceNotice = "Servidor OnBest temporariamente indisponível. A aplicação está em modo de tolerância por até 48 horas."
        showM3uAccessBlockedPopup = false
        screen = Screen.HOME
        loadCachedDataInBackground()
    }

    private fun processedEpgSnapshotLooksCurrent(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (programmingNowNextMap.isEmpty()) return false
        // Inspects at most 25 entries that have a current programme.
        val sampledNow = programmingNowNextMap.values.asSequence()
            .mapNotNull { entry -> entry.now }
            .take(25)
            .toList()
        if (sampledNow.isEmpty()) return false
        // At least 60% of the sampled programmes must be airing right now.
        val currentCount = sampledNow.count { programme -> nowMillis in programme.startMillis until programme.stopMillis }
        // With 25 samples, 15 must be airing now (25 × 0.6). With 3 samples, 1.8 truncates to 1,
        // and coerceAtLeast keeps a minimum of 1.
        return currentCount >= ((sampledNow.size * 0.6).toInt()).coerceAtLeast(1)
    }

    private fun prepareEpgAfterValidatedStartup() {
        val username = sessionUsername
        val epgUrl = config.epgUrl.trim()

        // Nothing is loaded without a user key or an EPG URL.
        if (username.isBlank() || epgUrl.isBlank()) return

        viewModelScope.launch {
            val snapshotLoaded = loadProcessedEpgSnapshot(username)

            // A snapshot is only trusted when most of the sampled programmes are on air now. Even
            // then a stale raw cache still starts a background refresh.
            if (snapshotLoaded && processedEpgSnapshotLooksCurrent()) {
                if (!isUserEpgCacheFresh(username)) {
                    refreshUserEpgInBackground(username, epgUrl)
                }
                return@launch
            }

            val cachedXml = withContext(Dispatchers.IO) {
                loadCachedXml(this@TVPlayerViewModel)
            }

            // Falls back to the cached XML and saves a new processed snapshot from it before
            // deciding on a refresh.
            if (cachedXml.isNotBlank()) {
                // Failures while parsing or saving the cached XML are ignored.
                runCatching {
                    withContext(Dispatchers.Default) {
                        applyCachedProgrammingXml(cachedXml)
                    }
                    saveProcessedEpgSnapshot(username)
                }
            }

            // The refresh runs in its own coroutine, so this one ends without waiting for the
            // download.
            if (!isUserEpgCacheFresh(username)) {
                refreshUserEpgInBackground(username, epgUrl)
            }
        }
    }

    fun go(target: Screen) {
        screen = target
        message = null
    }

    fun openAccountsScreen() {
        // The flag lets returnFromAccountsScreen and activateDevice know that the login screen was
        // opened on purpose from home.
        accountsScreenOpenedFromHome = true
        screen = Screen.LOGIN
        message = null
    }

    fun returnFromAccountsScreen() {
        // Does nothing unless the accounts screen was opened from home, so a forced login screen
        // cannot be left this way.
        if (accountsScreenOpenedFromHome) {
            accountsScreenOpenedFromHome = false
            screen = Screen.HOME
            message = null
        }
    }

    // Derives a stable 8-digit device code ("XXXX-XXXX") from the Android id and package name.
    private fun buildDeviceActivationCode(): String {
        val app = getApplication<Application>()
        // An unavailable id becomes "", and the code is then derived from the package name alone.
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

        val source = "$androidId|${app.packageName}|ONBEST"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))

        // Folds the first 8 digest bytes in base 257, keeping the running value below 100_000_000
        // at each step. A final value of 1234567 becomes "01234567" and then "0123-4567".
        val value = digest.take(8).fold(0L) { accumulator, byte ->
            ((accumulator * 257L) + (byte.toInt() and 255)) % 100_000_000L
        }

        return value.toString().padStart(8, '0').chunked(4).joinToString("-")
    }

    private fun activationSignature(deviceCode: String, activationKey: String): String {
        // Only digits are signed, so "0123-4567" and "01234567" give the same signature.
        val digitsOnly = deviceCode.filter { it.isDigit() }
        val source = "ONBEST|$digitsOnly|$activationKey"
        val digest = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec("ACTIVATION_HMAC_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }.doFinal(source.toByteArray(Charsets.UTF_8))

        // Same fold as the device code but in base 256. The result is padded to 8 digits, the
        // length activateDevice expects from the user.
        val value = digest.take(8).fold(0L) { accumulator, byte ->
            ((accumulator * 256L) + (byte.toInt() and 255)) % 100_000_000L
        }

        return value.toString().padStart(8, '0')
    }

    private fun parseActivationDateMillis(value: String): Long? {
        // Strict yyyyMMdd parsing gives local midnight of that day. Any malformed text gives null.
        return runCatching {
            SimpleDateFormat("yyyyMMdd", Locale.US).apply {
                isLenient = false
            }.parse(value)?.time
        }.getOrNull()
    }

    private fun todayStartMillis(): Long {
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    private fun annualActivationLimitMillis(): Long {
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
            add(Calendar.DAY_OF_YEAR, 370)
        }.timeInMillis
    }

    fun hasValidDeviceActivation(): Boolean {
        // The stored code must equal this device's code, so activation data saved for another
        // device is rejected.
        val storedDevice = repo.loadDeviceActivationCode().filter { it.isDigit() }
        val thisDevice = deviceActivationCode.filter { it.isDigit() }

        if (storedDevice.isBlank() || storedDevice != thisDevice) {
            return false
        }

        val storedExpiry = repo.loadDeviceActivationExpiry()

        // "LIFETIME" skips the date check entirely.
        if (storedExpiry == "LIFETIME") {
            return true
        }

        // An unparsable expiry counts as not activated. A parsed date stays valid until its
        // midnight plus 86_399_999 ms.
        val activationLimit = parseActivationDateMillis(storedExpiry) ?: return false

        // The activation stays valid until the end of the expiry day.
        return System.currentTimeMillis() <= activationLimit + 24L * 60L * 60L * 1000L - 1L
    }

    fun deviceActivationStatusText(): String {
        // Reuses the full validity check, so an expired or foreign activation reads as not
        // activated.
        if (!hasValidDeviceActivation()) {
            return "NÃO ATIVADO"
        }

        if (repo.loadDeviceActivationExpiry() == "LIFETIME") {
            return "ATIVADO"
        }

        val end = parseActivationDateMillis(repo.loadDeviceActivationExpiry())

        // Shows the expiry date in the device locale, or plain "ATIVADO" when the stored value
        // does not parse.
        return if (end != null) {
            "ATIVADO ATÉ ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(end))}"
        } else {
            "ATIVADO"
        }
    }

    fun activateDevice(password: String): Boolean {
        activationError = null
        // Spaces and dashes are removed, so "1234 5678" and "1234-5678" both become "12345678".
        val normalized = password.replace(" ", "").replace("-", "")

        if (normalized.length != 8 || !normalized.all { it.isDigit() }) {
            activationError = "Contrassenha inválida. Introduza os 8 dígitos da ativação."
            return false
        }

        // Only the signature for the "LIFETIME" key is accepted, so every successful activation is
        // permanent.
        val lifetimeResponse = activationSignature(deviceActivationCode, "LIFETIME")

        if (lifetimeResponse != normalized) {
            activationError = "Contrassenha incorreta para este dispositivo."
            return false
        }

        repo.saveDeviceActivation(deviceActivationCode, "LIFETIME")
        deviceActivationExpiry = "LIFETIME"
        showM3uAccessBlockedPopup = false
        message = "Dispositivo ativado permanentemente."

        // Leaves the login screen only when it was reached by force, not when the user opened it
        // from home.
        if (screen == Screen.LOGIN && !accountsScreenOpenedFromHome) {
            screen = Screen.HOME
        }

        loadInternalM3uOnly()
        return true
    }

    fun requestDeviceActivation() {
        activationError = null
        showM3uAccessBlockedPopup = true
    }

    fun canUseInternalChannels(): Boolean {
        return true
    }

    fun enterInternalChannels() {
        if (!canUseInternalChannels()) {
            activationError = "É necessária uma conta principal OnBest ativa ou a ativação vitalícia deste dispositivo."
            showM3uAccessBlockedPopup = true
            return
        }

        // All server session data and provider content are cleared before the internal list is
        // loaded, so no account channels remain mixed in.
        activationError = null
        showM3uAccessBlockedPopup = false
        accountsScreenOpenedFromHome = false
        loggedInServer = null
        playbackServer = null
        playbackServerTimeZone = ""
        accountExpiryTimestamp = null
        sessionUsername = ""
        sessionPassword = ""
        activeM3uProfileUrl = ""
        activeM3uHiddenGroups = emptySet()
        selectedGroup = ""

        channels.clear()
        vodItems.clear()
        vodCategories.clear()
        seriesItems.clear()
        seriesCategories.clear()
        episodes.clear()
        epg.clear()

        // EPG caches of the old provider are dropped as well, since their keys would otherwise
        // still match channels with the same names.
        programmingNowNextMap.clear()
        programmingPreviousMap.clear()
        programmingFutureMap.clear()

        directXtreamNowNextMap.clear()
        directXtreamFutureMap.clear()
        directXtreamWindowMap.clear()
        directXtreamEpgUpdatedAt.clear()
        directXtreamEpgLoading.clear()

        screen = Screen.HOME
        message = "A carregar TV, Rádios e Beachcam..."
        loadInternalM3uOnly()
    }

    fun enterWithActivatedDevice() {
        // Requires a valid activation before it delegates to enterInternalChannels.
        if (!hasValidDeviceActivation()) {
            activationError = "Este dispositivo não está ativado."
            showM3uAccessBlockedPopup = true
            return
        }

        enterInternalChannels()
    }

    private fun hasAppAccess(): Boolean {
        return true
    }

    private fun hasActiveOnBestLine(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Can change state: when grace mode has run out, the authorization is withdrawn here as
        // well as reported as false.
        if (!primaryOnBestAccessAuthorized) return false

        if (
            primaryServerTemporarilyUnavailable &&
            !canUseMaintenanceGrace(nowMillis)
        ) {
            primaryOnBestAccessAuthorized = false
            primaryServerTemporarilyUnavailable = false
            return false
        }

        val expiry = primaryOnBestExpiryTimestamp ?: return true
        if (expiry <= 0L) return true

        // Small values are expiry timestamps in seconds.
        val expiryMillis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        return nowMillis < expiryMillis
    }

    fun dismissM3uAccessBlockedPopup() {
        showM3uAccessBlockedPopup = false
        activationError = null
    }

    fun clearAppCache(onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Only the children of cacheDir are deleted. The internal list and EPG caches
                    // live in filesDir and survive.
                    getApplication<Application>().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                }
                // The in-memory catch-up list is cleared on the main dispatcher after the files
                // are gone.
                catchupProgrammeCache.clear()
            }.onSuccess {
                onResult(true, null)
            }.onFailure { e ->
                onResult(false, "Não foi possível limpar totalmente a cache: ${e.message ?: "erro desconhecido"}")
            }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun hashM3uPin(pin: String): String {
        // Unsalted SHA-256 as lowercase hex. verifyM3uPin compares with this value ignoring case.
        return MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    // A profile without a stored PIN hash accepts any PIN.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun verifyM3uPin(profile: LocalRepository.M3uProfile, pin: String): Boolean {
        return profile.pinHash.isBlank() || profile.pinHash.equals(hashM3uPin(pin), ignoreCase = true)
    }

    // Categories are only known for the profile whose channels are currently loaded.
    fun m3uCategories(profile: LocalRepository.M3uProfile): List<String> {
        // Other profiles return an empty list, because their channels are not in memory.
        return if (activeM3uProfileUrl == profile.url) {
            channels.map { it.group }.distinct().sorted()
        } else {
            emptyList()
        }
    }

    fun hiddenM3uCategories(profile: LocalRepository.M3uProfile): Set<String> {
        return repo.loadHiddenM3uGroups(profile.url)
    }

    fun setM3uCategoryVisible(profile: LocalRepository.M3uProfile, category: String, visible: Boolean) {
        // Reads the stored set fresh on each change, so the latest saved state is edited.
        val hidden = repo.loadHiddenM3uGroups(profile.url).toMutableSet()
        if (visible) {
            hidden.remove(category)
        } else {
            hidden.add(category)
        }
        repo.saveHiddenM3uGroups(profile.url, hidden)
        // For the open profile the change applies at once. A selected group that is now hidden is
        // replaced by "" (all groups).
        if (activeM3uProfileUrl == profile.url) {
            activeM3uHiddenGroups = hidden.toSet()
            if (hidden.contains(selectedGroup)) {
                selectedGroup = ""
            }
        }
    }

    fun clearXtreamPreview() {
        // Resetting the saved auth forces a new test before saveAdditionalXtream accepts the form.
        xtreamPreviewLoading = false
        xtreamPreviewError = null
        xtreamPreviewSuccess = false
        xtreamPreviewCategories = emptyList()
        xtreamPreviewAuth = null
    }

    fun testAdditionalXtream(server: String, username: String, password: String) {
        val base = server.trim().trimEnd(*charArrayOf())
        val user = username.trim()
        val pass = password.trim()
        clearXtreamPreview()
        // All three fields are required, and the server must carry an http or https scheme, before
        // any request is made.
        if (base.isBlank() || user.isBlank() || pass.isBlank()) {
            xtreamPreviewError = "Preencha servidor, utilizador e password."
            return
        }
        if (!base.startsWith("http://", ignoreCase = true) && !base.startsWith("https://", ignoreCase = true)) {
            xtreamPreviewError = "O servidor deve começar por http:// ou https://."
            return
        }
        xtreamPreviewLoading = true
        viewModelScope.launch {
            // Authentication runs off the main thread. A failure shows the status text the auth
            // call returned.
            val auth = withContext(Dispatchers.IO) { XtreamAuth.authenticate(base, user, pass) }
            if (!auth.ok) {
                xtreamPreviewLoading = false
                xtreamPreviewError = "" + auth.status
                return@launch
            }
            // A failure while loading categories still counts as a successful connection test.
            val categories = runCatching {
                val json = withContext(Dispatchers.IO) { AdditionalXtreamCategoryJson(auth, user, pass)(this) }
                withContext(Dispatchers.Default) { AdditionalXtreamCategories(json)(this) }
            }.getOrDefault(emptyList())
            // Keeping the auth result lets saveAdditionalXtream reuse its base and playlist URLs
            // without authenticating again.
            xtreamPreviewAuth = auth
            xtreamPreviewCategories = categories
            xtreamPreviewSuccess = true
            xtreamPreviewLoading = false
            xtreamPreviewError = null
        }
    }

    fun saveAdditionalXtream(
        name: String,
        server: String,
        username: String,
        password: String,
        hiddenCategories: Set<String>
    ): Boolean {
        val auth = xtreamPreviewAuth
        val user = username.trim()
        val pass = password.trim()
        val base = server.trim().trimEnd(*charArrayOf())
        // Saving requires a successful test against the same server.
        if (auth == null || !xtreamPreviewSuccess || !auth.baseUrl.equals(base, ignoreCase = true)) {
            message = "Teste primeiro a ligação Xtream."
            return false
        }
        val playlist = auth.playlistUrl.ifBlank { XtreamAuth.playlistUrl(auth.baseUrl, user, pass) }
        val epgUrl = XtreamAuth.epgUrl(auth.baseUrl, user, pass)
        // A blank name becomes "Xtream <user>".
        repo.saveXtreamProfile(name.trim().ifBlank { "Xtream $user" }, playlist, epgUrl, auth.baseUrl, user, pass)
        // Hidden categories are stored under the playlist URL passed to the repository.
        repo.saveHiddenM3uGroups(playlist, hiddenCategories)
        m3uProfiles = repo.loadM3uProfiles()
        message = "Lista Xtream adicionada com sucesso."
        clearXtreamPreview()
        return true
    }

    fun previewM3uUrl(url: String) {
        // Each call cancels the previous preview, so only the last URL typed gets fetched.
        m3uPreviewJob?.cancel()
        val cleanUrl = url.trim()
        m3uPreviewCategories = emptyList()
        m3uPreviewError = null

        // Non-http input clears the preview quietly, without showing an error.
        if (cleanUrl.isBlank() || !(cleanUrl.startsWith("http://", ignoreCase = true) || cleanUrl.startsWith("https://", ignoreCase = true))) {
            m3uPreviewLoading = false
            return
        }

        m3uPreviewJob = viewModelScope.launch {
            // Debounce: wait until the URL stops changing before fetching it.
            delay(M3U_PREVIEW_DEBOUNCE_MS)
            m3uPreviewLoading = true
            m3uPreviewError = null
            runCatching {
                val text = withContext(Dispatchers.IO) { loadPreviewText(cleanUrl) }
                val channels = withContext(Dispatchers.Default) { parseM3uChannels(text) }
                // A list with no recognised channels is reported as an error rather than as an
                // empty category list.
                if (channels.isEmpty()) error("A lista não contém canais reconhecidos.")
                // Blank groups are shown as "Outros". Names are de-duplicated and sorted.
                channels.map { it.group.ifBlank { "Outros" } }.distinct().sorted()
            }.onSuccess {
                m3uPreviewCategories = it
            }.onFailure {
                m3uPreviewCategories = emptyList()
                m3uPreviewError = it.message ?: "Não foi possível ler a lista M3U."
            }
            m3uPreviewLoading = false
        }
    }

    fun clearM3uPreview() {
        m3uPreviewJob?.cancel()
        m3uPreviewLoading = false
        m3uPreviewCategories = emptyList()
        m3uPreviewError = null
    }

    fun saveM3uCategorySelection(url: String, hiddenCategories: Set<String>) {
        val cleanUrl = url.trim()
        // A blank URL is ignored, and for the open profile the new hidden set applies at once.
        if (cleanUrl.isBlank()) return
        repo.saveHiddenM3uGroups(cleanUrl, hiddenCategories)
        if (activeM3uProfileUrl == cleanUrl) activeM3uHiddenGroups = hiddenCategories
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun saveM3uProfile(name: String, url: String, epgUrl: String = "", pin: String = "") {
        if (url.isBlank()) { message = "Introduza a URL M3U."; return }
        // An empty PIN means no protection. A non-empty PIN must be exactly four digits, so "12a4"
        // and "12345" are refused.
        if (pin.isNotBlank() && (pin.length != 4 || pin.any { !it.isDigit() })) { message = "O PIN deve ter exatamente 4 dígitos."; return }
        // Only the hash is stored, and "" marks a profile without a PIN.
        repo.saveM3uProfile(name, url, epgUrl, if (pin.isBlank()) "" else hashM3uPin(pin))
        m3uProfiles = repo.loadM3uProfiles()
        message = "Lista M3U guardada."
    }

    fun deleteM3uProfile(url: String) {
        repo.deleteM3uProfile(url)
        m3uProfiles = repo.loadM3uProfiles()
        message = "Lista M3U eliminada."
    }

    private fun isUserEpgCacheFresh(username: String): Boolean {
        val updatedAt = repo.userCachedEpgUpdatedAt(username)
        // Example: a cache refreshed 2 h ago is fresh, one from 4 h ago is not. A missing
        // timestamp (0) is never fresh.
        return updatedAt > 0 && System.currentTimeMillis() - updatedAt < EPG_CACHE_MAX_AGE_MS
    }

    private fun refreshUserEpgInBackground(username: String, epgUrl: String) {
        if (username.isBlank() || epgUrl.isBlank()) return
        viewModelScope.launch {
            // Any download or parse failure is swallowed, which leaves the current guide in place.
            runCatching {
                val xml = withContext(Dispatchers.IO) { loadEpgXml(epgUrl) }
                // A response without a programme tag is rejected before it can replace the saved
                // XML.
                if (!xml.contains("<programme", ignoreCase = true)) error("EPG inválido")
                // The raw XML is saved for the requested user even when the session has changed
                // meanwhile.
                withContext(Dispatchers.IO) { saveUserEpg(this@TVPlayerViewModel, username, xml) }
                // Only apply the guide if the same user is still logged in.
                if (sessionUsername == username) {
                    withContext(Dispatchers.Default) { applyUserEpg(this@TVPlayerViewModel, xml) }
                    saveProcessedEpgSnapshot(username)
                }
            }
        }
    }

    /*
     * Checks the stored Xtream credentials, fetches the account and the
     * catalogue JSON in the background, then fills the lists and state of
     * the view model.
     */
    private fun openXtreamProfileAuthorized(profile: LocalRepository.M3uProfile) {
        loginLoading = true
        message = "A carregar lista Xtream..."

        // Failures inside the runCatching, including the error() calls, are collected as one
        // exception and turned into the message below.
        viewModelScope.launch {
        val error = runCatching {
            val server = profile.xtreamServer.trim().trimEnd('/')
            val username = profile.xtreamUsername.trim()
            val password = profile.xtreamPassword

            if (server.isBlank() || username.isBlank() || password.isBlank()) {
                error("Dados Xtream incompletos.")
            }

            // Credentials come from the profile, not from the login form, and the password is used
            // untrimmed.
            val auth = withContext(Dispatchers.IO) { authenticateXtreamProfile(server, username, password) }

            if (!auth.ok) {
                error("Conta Xtream inválida ou inativa.")
            }

            // The six catalogue requests run one after another on the IO dispatcher. Any failure
            // aborts before the lists are touched.
            val liveCatsJson = withContext(Dispatchers.IO) {
                loadLiveCategoriesJson(auth, username, password)
            }

            val liveJson = withContext(Dispatchers.IO) {
                loadLiveStreamsJson(auth, username, password)
            }

            val vodCatsJson = withContext(Dispatchers.IO) {
                loadVodCategoriesJson(auth, username, password)
            }

            val vodJson = withContext(Dispatchers.IO) {
                fetchXtreamVodJson(auth, username, password)
            }

            val seriesCatsJson = withContext(Dispatchers.IO) {
                loadSeriesCategoriesJson(auth, username, password)
            }

            val seriesJson = withContext(Dispatchers.IO) {
                loadSeriesJson(auth, username, password)
            }

            // Live categories are parsed first because the live channel parser needs them.
            val liveCategories = withContext(Dispatchers.Default) { parseLiveCategoriesJson(liveCatsJson) }
            val parsedLive = withContext(Dispatchers.Default) { parseLiveChannels(liveJson, liveCategories, auth, username, password) }
            val parsedVod = withContext(Dispatchers.Default) { parseVodStreamsJson(vodJson) }
            val parsedVodCategories = withContext(Dispatchers.Default) { parseVodCategoriesJson(vodCatsJson) }
            val parsedSeries = withContext(Dispatchers.Default) { parseSeriesJson(seriesJson) }
            val parsedSeriesCategories = withContext(Dispatchers.Default) { parseSeriesCategoriesJson(seriesCatsJson) }

            // Lists are only replaced after every request and parse has succeeded, so a failed
            // open keeps the previous content.
            channels.clear()
            channels.addAll(parsedLive)

            vodItems.clear()
            vodItems.addAll(parsedVod)

            vodCategories.clear()
            vodCategories.addAll(parsedVodCategories)

            seriesItems.clear()
            seriesItems.addAll(parsedSeries)

            seriesCategories.clear()
            seriesCategories.addAll(parsedSeriesCategories)

            // Guides of the previous source are dropped, because their name-based keys could match
            // channels of this provider.
            epg.clear()
            programmingNowNextMap.clear()
            programmingPreviousMap.clear()
            programmingFutureMap.clear()
            directXtreamNowNextMap.clear()
            directXtreamFutureMap.clear()
            directXtreamWindowMap.clear()
            directXtreamEpgUpdatedAt.clear()
            directXtreamEpgLoading.clear()
            sessionUsername = username
            sessionPassword = password
            loggedInServer = auth.baseUrl
            playbackServer = auth.streamBaseUrl.ifBlank { auth.baseUrl }
            playbackServerTimeZone = auth.serverTimeZone
            activeConnectionType = "Xtream"
            activeConnectionName = profile.name.ifBlank { "Xtream" }
            activeConnectionServer = playbackServer ?: auth.baseUrl
            accountExpiryTimestamp = auth.expiryTimestamp
            activeM3uProfileUrl = profile.url
            activeM3uHiddenGroups = repo.loadHiddenM3uGroups(profile.url)
            // The config points at the profile's own URLs, so guide refresh methods use the
            // profile's EPG URL.
            config = PlaylistConfig(profile.name, profile.url, profile.epgUrl)
            screen = Screen.HOME
            message = "${parsedLive.size} canais • ${parsedVod.size} filmes • ${parsedSeries.size} séries carregados."
        }.exceptionOrNull()

        if (error != null) {
            message = "Erro ao carregar Xtream: ${error.message ?: "resposta inválida"}"
        }

        loginLoading = false
        }
    }

    private fun openM3uProfileAuthorized(profile: LocalRepository.M3uProfile) {
        // This request's generation. A later open or reset increments the counter, and this result
        // is then discarded before publishing.
        val generation = ++m3uLoadGeneration
        loginLoading = true
        message = "A carregar lista M3U..."
        viewModelScope.launch {
            runCatching {
                // Coroutine em background (Dispatchers.IO) para carregar a M3U sem bloquear a UI (Main thread).
                val text = withContext(Dispatchers.IO) { loadM3uProfileText(profile) }
                val parsedChannels = withContext(Dispatchers.Default) { parseM3uText(text) }
                if (parsedChannels.isEmpty()) error("A lista não contém canais reconhecidos.")

                val profileUrl = profile.url.trim()
                val configuredRemoteUrl = repo.loadRemoteM3uUrl()
                // Only the playlist configured as the remote list gets the internal extras added.
                val isConfiguredRemoteM3u = profileUrl.equals(configuredRemoteUrl, ignoreCase = true)

                val finalChannels = if (isConfiguredRemoteM3u) {
                    val internalChannels = loadInternalM3uChannels()
                    // Only the internal radios and beachcam channels are added; internal TV
                    // channels are not.
                    val internalLiveExtras = internalChannels.filter {
                        it.group == "__ONBEST_INTERNAL_RADIOS__" || it.group == "__ONBEST_INTERNAL_BEACHCAM__"
                    }
                    // Duplicates by stream URL keep the first entry and all channels are
                    // renumbered. 200 remote plus 15 extras with 2 shared URLs give 213 channels
                    // numbered 1 to 213.
                    mergeLiveChannels(parsedChannels, internalLiveExtras)
                } else {
                    parsedChannels
                }

                // Um carregamento mais recente substituiu este; descarta o resultado.
                if (generation != m3uLoadGeneration) return@launch
                channels.clear()
                channels.addAll(finalChannels)
                vodItems.clear()
                vodCategories.clear()
                seriesItems.clear()
                seriesCategories.clear()
                epg.clear()

                // A synthetic user key keeps favourites, progress and EPG caches of each M3U list
                // apart from account data.
                sessionUsername = "m3u::${profile.url.trim()}"
                sessionPassword = ""
                activeM3uProfileUrl = profile.url
                activeM3uHiddenGroups = repo.loadHiddenM3uGroups(profile.url)
                config = PlaylistConfig(profile.name, profile.url, profile.epgUrl)
                // The server fields are cleared, so server-only loaders such as loadMovies return
                // early for M3U lists.
                loggedInServer = null
                playbackServer = null
                playbackServerTimeZone = ""
                activeConnectionType = "M3U"
                activeConnectionName = profile.name.ifBlank { "Lista M3U" }
                activeConnectionServer = profile.url

                accountExpiryTimestamp = null
                expiryWarningAcknowledged = false
                programmingNowNextMap.clear()
                programmingPreviousMap.clear()
                programmingFutureMap.clear()
                directXtreamNowNextMap.clear()
                directXtreamFutureMap.clear()
                directXtreamWindowMap.clear()
                directXtreamEpgUpdatedAt.clear()
                directXtreamEpgLoading.clear()

                // EPG work runs only when the profile has an EPG URL: first the processed
                // snapshot, then the cached XML, then a refresh when stale.
                if (profile.epgUrl.isNotBlank()) {
                    // Tenta abrir primeiro o snapshot EPG já processado.
                    val loadedSnapshot = loadProcessedEpgSnapshot(sessionUsername)
                    
                    // Sem snapshot, processa o XML EPG em cache e guarda um novo snapshot.
                    if (!loadedSnapshot) {
                        val epgXml = withContext(Dispatchers.IO) { loadAuthorizedCachedXml() }
                        if (!epgXml.isNullOrBlank()) {
                            withContext(Dispatchers.Default) { applyAuthorizedCachedXml(epgXml) }
                            saveProcessedEpgSnapshot(sessionUsername)
                        }
                    }
                    
                    // Atualiza o EPG em background quando a cache do utilizador não está atualizada.
                    if (!isUserEpgCacheFresh(sessionUsername)) {
                        refreshUserEpgInBackground(sessionUsername, profile.epgUrl)
                    }
                }
                screen = Screen.HOME
                message = null
            }.onFailure { error ->
                message = "Erro ao carregar M3U: ${error.message ?: "resposta inválida"}"
            }
            loginLoading = false
        }
    }

    fun openM3uProfile(profile: LocalRepository.M3uProfile) {
        if (hasAppAccess()) {
            // Profiles whose sourceType is "XTREAM", in any case, open through the Xtream path;
            // every other profile is parsed as an M3U list.
            if (profile.sourceType.equals("XTREAM", ignoreCase = true)) openXtreamProfileAuthorized(profile) else openM3uProfileAuthorized(profile)
            return
        }

        val loginProfile = loginProfiles.firstOrNull { it.username.equals(selectedLoginUsername, ignoreCase = true) }
            ?: loginProfiles.firstOrNull()
        if (loginProfile == null || loginProfile.username.isBlank() || loginProfile.password.isBlank()) {
            activationError = null
            showM3uAccessBlockedPopup = true
            return
        }

        loginLoading = true
        message = "A validar acesso OnBest..."

        viewModelScope.launch {
            val failedStatuses = mutableListOf<String>()
            val auth = SERVERS.firstNotNullOfOrNull { server ->
                val result = withContext(Dispatchers.IO) {
                    XtreamAuth.authenticate(server, loginProfile.username, loginProfile.password)
                }
                if (result.ok && isAuthResultActive(result)) {
                    result
                } else {
                    failedStatuses.add(result.status)
                    null
                }
            }

            if (auth == null) {
                loginLoading = false
                message = null
                primaryOnBestAccessAuthorized = false
                val explicitInactive = failedStatuses.any { isExplicitAccountInactive(it) }
                // Only a temporary failure when every server reported one.
                val temporaryFailure = failedStatuses.isNotEmpty() &&
                    failedStatuses.all { isLikelyTemporaryServerFailure(it) }
                if (hasValidDeviceActivation()) {
                    if (profile.sourceType.equals("XTREAM", ignoreCase = true)) {
                        openXtreamProfileAuthorized(profile)
                    } else {
                        openM3uProfileAuthorized(profile)
                    }
                } else if (explicitInactive) {
                    activationError = null
                    showM3uAccessBlockedPopup = true
                } else if (temporaryFailure && canUseMaintenanceGrace()) {
                    enterMaintenanceGraceMode()
                    if (profile.sourceType.equals("XTREAM", ignoreCase = true)) {
                        openXtreamProfileAuthorized(profile)
                    } else {
                        openM3uProfileAuthorized(profile)
                    }
                } else if (temporaryFailure) {
                    showM3uAccessBlockedPopup = false
                    message = "Servidor OnBest temporariamente indisponível. Tente novamente mais tarde."
                } else {
                    showM3uAccessBlockedPopup = false
                    message = "Não foi possível validar a conta OnBest."
                }
                return@launch
            }

            loggedInServer = auth.baseUrl
            playbackServer = auth.streamBaseUrl.ifBlank { auth.baseUrl }
            playbackServerTimeZone = auth.serverTimeZone
            accountExpiryTimestamp = auth.expiryTimestamp
            primaryOnBestExpiryTimestamp = auth.expiryTimestamp
            primaryOnBestAccessAuthorized = true
            showM3uAccessBlockedPopup = false
            expiryWarningAcknowledged = repo.expiryWarningAcknowledged(auth.expiryTimestamp)
            sessionUsername = loginProfile.username.trim()
            sessionPassword = loginProfile.password.trim()
            selectedLoginUsername = sessionUsername
            savedUsername = sessionUsername
            savedPassword = sessionPassword
            savedRemember = true

            config = PlaylistConfig(
                "OnBest",
                auth.playlistUrl.ifBlank { XtreamAuth.playlistUrl(auth.baseUrl, sessionUsername, sessionPassword) },
                XtreamAuth.epgUrl(auth.baseUrl, sessionUsername, sessionPassword)
            )
            repo.saveConfig(config)
            loginLoading = false
            message = null

            if (profile.sourceType.equals("XTREAM", ignoreCase = true)) openXtreamProfileAuthorized(profile) else openM3uProfileAuthorized(profile)
        }
    }

    fun selectLoginProfile(username: String) {
        // An unknown username leaves the form unchanged.
        val profile = loginProfiles.firstOrNull { it.username.equals(username, ignoreCase = true) } ?: return
        selectedLoginUsername = profile.username
        savedUsername = profile.username
        savedPassword = profile.password
        savedRemember = true
    }

    fun deleteLoginProfile(username: String) {
        val removedUsername = username.trim()
        // Decided before deletion, because the selection fields are overwritten below.
        val removingCurrentSession = removedUsername.isNotBlank() && (
            removedUsername.equals(sessionUsername, ignoreCase = true) ||
            removedUsername.equals(selectedLoginUsername, ignoreCase = true)
        )
        repo.deleteLoginProfile(removedUsername)
        // Also removes the data stored under that username.
        repo.clearUserData(removedUsername)
        loginProfiles = repo.loadLoginProfiles()
        // The form moves to the next remaining profile, or is emptied when none is left.
        val next = loginProfiles.firstOrNull()
        selectedLoginUsername = next?.username ?: ""
        savedUsername = next?.username ?: ""
        savedPassword = next?.password ?: ""
        savedRemember = next != null

        if (removingCurrentSession) {
            primaryOnBestAccessAuthorized = false
            primaryOnBestExpiryTimestamp = null
            primaryServerTemporarilyUnavailable = false
            primaryMaintenanceNotice = null
            loggedInServer = null
            playbackServer = null
            playbackServerTimeZone = ""
            accountExpiryTimestamp = null
            sessionUsername = ""
            sessionPassword = ""

            // Internal channels survive the removal of the account, while its provider channels
            // and libraries are dropped.
            val internalChannels = channels.filter { isInternalChannel(it) }
            channels.clear()
            channels.addAll(internalChannels)
            vodItems.clear()
            vodCategories.clear()
            seriesItems.clear()
            seriesCategories.clear()
            episodes.clear()
            selectedVodCategory = "Todos"
            selectedSeriesCategory = "Todos"
            selectedVod = null
            selectedVodDetails = null
            selectedSeries = null
            selectedSeriesDetails = null
            selectedEpisode = null
            epg.clear()

            // Purge all guide and Xtream EPG state from the removed account.
            programmingNowNextMap.clear()
            programmingPreviousMap.clear()
            programmingFutureMap.clear()
            directXtreamNowNextMap.clear()
            directXtreamFutureMap.clear()
            directXtreamWindowMap.clear()
            directXtreamEpgUpdatedAt.clear()
            directXtreamEpgLoading.clear()

            // With a valid activation the internal list is reloaded. Otherwise its guide maps are
            // cleared as well.
            if (hasValidDeviceActivation()) {
                loadInternalM3uOnly()
            } else {
                internalProgrammingNowNextMap.clear()
                internalProgrammingPreviousMap.clear()
                internalProgrammingFutureMap.clear()
            }
        }

        message = "Utilizador eliminado."
    }

    fun newLoginProfile() {
        selectedLoginUsername = ""
        savedUsername = ""
        savedPassword = ""
        savedRemember = true
        message = null
    }

    private fun loadCachedDataInBackground() {
        viewModelScope.launch {
            runCatching {
                val cachedM3u = withContext(Dispatchers.IO) { repo.loadCachedPlaylist() }
                // Cached channels are only used when nothing has been loaded yet, so a fresher
                // list is never overwritten.
                if (cachedM3u.isNotBlank()) {
                    val parsedChannels = withContext(Dispatchers.Default) { M3uParser.parse(cachedM3u) }
                    if (channels.isEmpty() && parsedChannels.isNotEmpty()) {
                        channels.addAll(parsedChannels)
                    }
                }
            }

            // Com sessão iniciada num servidor, o EPG em cache não é carregado.
            if (loggedInServer != null) return@launch
            runCatching {
                val cachedXml = withContext(Dispatchers.IO) { repo.loadCachedEpg() }
                // The cached EPG is only applied when epg is still empty.
                if (cachedXml.isNotBlank()) {
                    val parsedEpg = withContext(Dispatchers.Default) { XmlTvParser.parse(cachedXml) }
                    if (epg.isEmpty() && parsedEpg.isNotEmpty()) {
                        epg.addAll(parsedEpg)
                    }
                }
            }
        }
    }

    fun saveGlobalEpgUrl(url: String) {
        globalEpgUrl = url.trim()
        repo.saveGlobalEpgUrl(globalEpgUrl)
        // A blank URL removes the global EPG. Any other value is saved and loaded at once.
        if (globalEpgUrl.isBlank()) {
            message = "EPG global removido."
        } else {
            message = "URL EPG global guardada."
            loadGlobalEpg()
        }
    }

    fun loadGlobalEpg() {
        val url = globalEpgUrl.trim()
        if (url.isBlank()) {
            return
        }
        globalEpgLoading = true
        message = "A carregar EPG global..."
        viewModelScope.launch {
            runCatching {
                val xml = withContext(Dispatchers.IO) { loadEpgXml(url) }
                // A cheap sniff for a tv or programme tag before parsing, so HTML error pages are
                // reported clearly.
                val looksLikeXmltv = xml.contains("<tv", ignoreCase = true) || xml.contains("<programme", ignoreCase = true)
                if (!looksLikeXmltv) {
                    // The error message includes the first 90 characters of the response on a
                    // single line.
                    val shortStart = xml.take(90).replace("\n", " ").replace("\r", " ")
                    throw IllegalStateException("A URL não devolveu XMLTV válido. Início da resposta: $shortStart")
                }
                val parsedEpg = withContext(Dispatchers.Default) { XmlTvParser.parse(xml) }
                if (parsedEpg.isEmpty()) {
                    throw IllegalStateException("O ficheiro XMLTV foi descarregado, mas não contém programas reconhecidos.")
                }
                // The epg list and the saved copy are only replaced after parsing has found
                // programmes.
                epg.clear()
                epg.addAll(parsedEpg)
                repo.saveCachedEpg(xml)
            }.onSuccess {
                // Counts channels with at least one matched programme, using the same
                // exact-then-fuzzy matching as the guide.
                val matchedChannels = channels.count { epgProgrammesForChannel(it).isNotEmpty() }
                message = "${epg.size} programas EPG carregados • $matchedChannels de ${channels.size} canais associados."
            }.onFailure { error ->
                message = "Erro EPG: ${error.message ?: "resposta inválida"}"
            }
            globalEpgLoading = false
        }
    }

    fun login(username: String, password: String, remember: Boolean) {
        if (username.isBlank() || password.isBlank()) {
            message = "Introduza o utilizador e a palavra-passe."
            return
        }
        loginLoading = true
        message = "A autenticar..."
        viewModelScope.launch {
            val statuses = mutableListOf<String>()
            var auth: AuthResult? = null
            // Servers are tried in order; the first successful authentication wins.
            for ((index, server) in SERVERS.withIndex()) {
                // Tries each server in order and stops at the first ok result. Each status is
                // recorded as "S<n>: <status>".
                val candidate = withContext(Dispatchers.IO) { authenticateTrimmed(server, username, password) }
                statuses += "S${index + 1}: ${candidate.status}"
                if (candidate.ok) {
                    auth = candidate
                    break
                }
            }

            if (auth == null) {
                // The "S<n>:" prefix does not hide inactivity words, because
                // isExplicitAccountInactive matches substrings.
                if (statuses.any { isExplicitAccountInactive(it) }) {
                    repo.markLoginProfileExpired(username)
                    clearExpiredPrimarySession()
                    screen = Screen.LOGIN
                    message = "Esta conta Exemplo está expirada ou inativa. Renove o serviço ou escolha outra forma de acesso."
                } else {
                    message = "Não foi possível autenticar. ${statuses.joinToString(" | ")}"
                }
                loginLoading = false
                return@launch
            }

            val authenticated = auth!!
            // An ok answer whose expiry has passed is treated as an expired account, not as a
            // successful login.
            if (!isAuthResultActive(authenticated)) {
                repo.markLoginProfileExpired(username)
                clearExpiredPrimarySession()
                loginLoading = false
                screen = Screen.LOGIN
                message = "Esta conta Exemplo está expirada. Renove o serviço ou escolha outra forma de acesso."
                return@launch
            }

            // The session is applied before the lists are cleared, so the loaders started below
            // see the new server and user.
            applyAuthenticatedSession(authenticated, username, password)
            channels.clear()
            internalProgrammingNowNextMap.clear()
            internalProgrammingPreviousMap.clear()
            internalProgrammingFutureMap.clear()
            vodItems.clear()
            vodCategories.clear()
            seriesItems.clear()
            seriesCategories.clear()
            episodes.clear()
            startupAutoResumePending = false
            startupValidatedUsername = ""
            showM3uAccessBlockedPopup = false

            repo.saveLogin(sessionUsername, sessionPassword, remember)
            loginProfiles = repo.loadLoginProfiles()
            accountsScreenOpenedFromHome = false
            screen = Screen.HOME
            loginLoading = false
            message = "Sessão iniciada. A carregar bibliotecas..."
            // The cached playlist only fills the channel list when loadAllLibraries has not
            // produced channels first.
            loadCachedDataInBackground()
            loadAllLibraries()
        }
    }

    fun openMovies() {
        screen = Screen.VOD
        message = null
        // Libraries are fetched only on first open. Later visits reuse the loaded lists.
        if (vodItems.isEmpty()) {
            loadMovies()
        }
    }

    fun openSeriesLibrary() {
        screen = Screen.SERIES
        message = null
        if (seriesItems.isEmpty()) {
            loadSeriesLibrary()
        }
    }

    fun loadMovies() {
        // Both a server and a user are required. Without them the call returns before the spinner
        // is shown.
        val server = loggedInServer ?: return
        if (sessionUsername.isBlank()) return
        vodLoading = true
        message = "A carregar filmes..."
        viewModelScope.launch {
            runCatching {
                val categoriesJson = withContext(Dispatchers.IO) { fetchVodCategoriesJson(server, this@TVPlayerViewModel) }
                val streamsJson = withContext(Dispatchers.IO) { fetchVodStreamsJson(server, this@TVPlayerViewModel) }
                val categories = withContext(Dispatchers.Default) { parseMovieCategories(categoriesJson) }
                val movies = withContext(Dispatchers.Default) { parseVodItems(streamsJson) }
                // The lists are replaced only after both requests and both parses have succeeded.
                vodCategories.clear(); vodCategories += categories
                vodItems.clear(); vodItems += movies
            }.onSuccess {
                message = if (vodItems.isEmpty()) "O servidor não devolveu filmes para este acesso." else "${vodItems.size} filmes carregados."
            }.onFailure {
                message = "Erro ao carregar filmes: ${it.message ?: "resposta inválida"}"
            }
            vodLoading = false
        }
    }

    /** Loads the series library for the logged-in account. */
    fun loadSeriesLibrary() {
        val base = loggedInServer ?: return
        if (sessionUsername.isBlank()) return
        seriesLoading = true
        message = "A carregar séries..."
        viewModelScope.launch {
            runCatching {
                val catsJson = withContext(Dispatchers.IO) {
                    fetchSeriesCategoriesJson(base, this@TVPlayerViewModel)
                }
                val seriesJson = withContext(Dispatchers.IO) {
                    fetchSeriesJson(base, this@TVPlayerViewModel)
                }
                val categories = withContext(Dispatchers.Default) { parseSeriesCategories(catsJson) }
                val shows = withContext(Dispatchers.Default) { parseSeriesItems(seriesJson) }
                seriesCategories.clear(); seriesCategories.addAll(categories)
                seriesItems.clear(); seriesItems.addAll(shows)
            }.onSuccess {
                message = if (seriesItems.isEmpty())
                    "O servidor não devolveu séries para este acesso."
                else
                    "${seriesItems.size} séries carregadas."
            }.onFailure { e ->
                message = "Erro ao carregar séries: ${e.message ?: "resposta inválida"}"
            }
            seriesLoading = false
        }
    }

    /**
     * Downloads and parses the server's EPG.
     * Returns an empty list if no candidate guide yields any programmes.
     */
    private suspend fun loadServerEpg(): List<EpgProgramme> {
        val base = loggedInServer ?: return emptyList()
        if (sessionUsername.isBlank()) return emptyList()
        // Candidate guide URLs, in order:
        //   1. the Xtream XMLTV guide for the logged-in user;
        //   2. the configured EPG URL, if any.
        val candidates = LinkedHashSet<String>()
        candidates += XtreamAuth.xmltvUrl(base, sessionUsername, sessionPassword)
        if (config.epgUrl.isNotBlank()) candidates += config.epgUrl
        for (url in candidates) {
            val parsed = runCatching {
                val xml = withContext(Dispatchers.IO) { loadXml(url) }
                withContext(Dispatchers.Default) { parseEpg(xml) }
            }.getOrDefault(emptyList())
            if (parsed.isNotEmpty()) return parsed
        }
        return emptyList()
    }

    // Downloads and parses the global EPG; any failure yields an empty list.
    private suspend fun loadGlobalEpgPrograms(): List<EpgProgramme> {
        val url = globalEpgUrl.trim()
        if (url.isBlank()) return emptyList()

        return runCatching {
            val xml = withContext(Dispatchers.IO) { URL(url).readText() }
            withContext(Dispatchers.Default) { XmlTvParser.parse(xml) }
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
            val key = "${programme.channelId.lowercase()}|${programme.startMillis}|${programme.title.lowercase()}"
            if (!keys.contains(key)) {
                result.add(programme)
                keys.add(key)
            }
        }

        return result.sortedBy { it.startMillis }
    }

    private suspend fun <T> replaceStateList(
        target: SnapshotStateList<T>,
        items: List<T>,
        chunkSize: Int = 400
    ) {
        // The target is cleared first, and items are then added in chunks with a yield between
        // them so the UI can draw. 1000 items with chunk 400 arrive as 400, 400 and 200.
        target.clear()
        var index = 0
        while (index < items.size) {
            val end = (index + chunkSize).coerceAtMost(items.size)
            target.addAll(items.subList(index, end))
            index = end
            yield()
        }
    }

    /**
     * Maps a raw group name to its internal key after normalization: "Rádios" becomes "radios" and
     * gets the radios key, while "TV HD" becomes "tvhd" and gets null.
     */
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
        // Checked case-insensitively, so an M3U group that happens to use the same key keeps its
        // raw name unless an internal channel shares it.
        val hasInternalChannels = channels.any { isInternalChannel(it) && it.group.equals(group, ignoreCase = true) }
        if (!hasInternalChannels) return group
        return when (group) {
            INTERNAL_TV_LOCAL_GROUP -> INTERNAL_TV_LABEL
            INTERNAL_RADIOS_LOCAL_GROUP -> INTERNAL_RADIOS_LABEL
            INTERNAL_BEACHCAM_LOCAL_GROUP -> INTERNAL_BEACHCAM_LABEL
            else -> group
        }
    }

    /**
     * Lives in filesDir, so clearAppCache does not remove it.
     */
    private fun internalM3uCacheFile(): File = File(getApplication<Application>().filesDir, "onbest_internal_tv_cache.m3u")

    private fun internalEpgCacheFile(): File = File(getApplication<Application>().filesDir, "onbest_internal_epg_cache.xml")

    private fun applyInternalProgrammingXml(file: File) {
        // Now/next plus up to 48 hours of earlier programmes are read straight from the file, and
        // at most 12 upcoming ones per channel.
        val (parsedNowNext, parsedPrevious) = XmlTvParser.parseGuideWindow(file, previousHours = 48)

        val parsedFuture = XmlTvParser.parseFutureProgrammes(file, perChannelLimit = 12)

        val normalizedNowNext = LinkedHashMap<String, NowNext>()
        val normalizedPrevious = LinkedHashMap<String, List<EpgProgramme>>()
        val normalizedFuture = LinkedHashMap<String, List<EpgProgramme>>()

        // Each entry is stored under its raw key and under its channel names, all normalised.
        parsedNowNext.forEach { (rawKey, value) ->
            val aliases = listOf(rawKey, value.now?.channelName.orEmpty(), value.next?.channelName.orEmpty())
            // Each entry is stored under its channel id and both programme channel names, after
            // normalization, so lookups by tvg id or display name both find it.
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

        // The maps are replaced in one pass after all parsing has finished.
        internalProgrammingNowNextMap.clear()
        internalProgrammingNowNextMap.putAll(normalizedNowNext)
        internalProgrammingPreviousMap.clear()
        internalProgrammingPreviousMap.putAll(normalizedPrevious)
        internalProgrammingFutureMap.clear()
        internalProgrammingFutureMap.putAll(normalizedFuture)
        // Only now/next is persisted. loadInternalEpg shows it immediately on the next call,
        // before the file is downloaded again.
        repo.saveInternalProcessedEpgSnapshot(internalProgrammingNowNextMap.toMap())
    }

    suspend fun loadInternalEpg() {
        if (!hasAppAccess()) {
            internalProgrammingNowNextMap.clear()
            internalProgrammingPreviousMap.clear()
            internalProgrammingFutureMap.clear()
            return
        }

        // The quick snapshot is applied before the download, so the now/next line appears without
        // waiting for the network.
        val quickSnapshot = withContext(Dispatchers.IO) {
            repo.loadInternalProcessedEpgSnapshot()
        }
        if (quickSnapshot.isNotEmpty()) {
            internalProgrammingNowNextMap.clear()
            internalProgrammingNowNextMap.putAll(quickSnapshot)
        }

        val file = internalEpgCacheFile()
        // A failed download still lets an earlier cached file be applied.
        val loaded = runCatching {
            withContext(Dispatchers.IO) {
                TextLoader.downloadToFile(INTERNAL_EPG_URL, file)
            }
            file.exists() && file.length() > 0L
        }.getOrDefault(false)

        // Stops only when there is no usable file at all; otherwise the existing file is parsed.
        if (!loaded && (!file.exists() || file.length() == 0L)) {
            return
        }

        // Parse failures are ignored, which leaves the quick snapshot or earlier maps in place.
        runCatching {
            withContext(Dispatchers.Default) {
                applyInternalProgrammingXml(file)
            }
        }
    }

    private fun filterInternalM3u(text: String): List<Channel> {
        val list = mutableListOf<Channel>()
        for (channel in M3uParser.parse(text)) {
            // Channels whose group is not one of the three internal groups are dropped.
            val canonicalGroup = canonicalInternalGroup(channel.group) ?: continue
            // The id prefix marks internal channels, and the group becomes the internal key.
            list += channel.copy(
                id = "internal|${channel.id}",
                group = canonicalGroup
            )
        }
        // Entries with the same stream URL keep only the first occurrence.
        return list.distinctBy { it.streamUrl }
    }

    private suspend fun loadInternalM3uChannels(): List<Channel> {
        if (!hasAppAccess()) return emptyList()
        val cacheFile = internalM3uCacheFile()
        val remoteChannels = runCatching {
            val text = withContext(Dispatchers.IO) { TextLoader.load(INTERNAL_M3U_URL) }
            val parsed = withContext(Dispatchers.Default) { filterInternalM3u(text) }
            // The cache file is only rewritten when the download produced channels, so a bad
            // response never overwrites a good copy.
            if (parsed.isNotEmpty()) {
                withContext(Dispatchers.IO) { cacheFile.writeText(text) }
            }
            parsed
        }.getOrDefault(emptyList())

        // The cached file is only read when the download produced no channels.
        if (remoteChannels.isNotEmpty()) return remoteChannels

        // Fall back to the last successfully downloaded list.
        return runCatching {
            val cached = withContext(Dispatchers.IO) {
                if (cacheFile.exists()) cacheFile.readText() else ""
            }
            if (cached.isBlank()) {
                emptyList()
            } else {
                withContext(Dispatchers.Default) { filterInternalM3u(cached) }
            }
        }.getOrDefault(emptyList())
    }

    private fun mergeLiveChannels(primary: List<Channel>, internal: List<Channel>): List<Channel> =
        (primary + internal)
            .distinctBy { it.streamUrl }
            .mapIndexed { index, channel -> channel.copy(number = index + 1) }

    private fun loadInternalM3uOnly() {
        viewModelScope.launch {
            // The internal EPG loads in a child coroutine at the same time as the channel list.
            launch { loadInternalEpgOnly() }
            val internalChannels = loadInternalM3uChannels()
            // When no channels are available, the current list stays untouched and only the
            // message changes.
            if (internalChannels.isEmpty()) {
                message = "Não foi possível carregar a lista interna neste momento."
                return@launch
            }
            // Numbers follow file order starting at 1, which switchToChannelNumber uses.
            val numberedChannels = internalChannels.mapIndexed { index, channel ->
                channel.copy(number = index + 1)
            }
            replaceStateList(channels, numberedChannels, 250)
            selectedChannel = null
            livePlayerReturnScreen = Screen.HOME
            screen = Screen.HOME
            message = null
        }
    }

    // Loads the live channels (falling back to the M3U source when that fails),
    // resumes the last channel on startup, then loads the VOD and series libraries.
    fun loadAllLibraries() {
        val base = loggedInServer ?: return
        // Both a server and a user are required.
        if (sessionUsername.isBlank()) return

        loading = true
        message = "A carregar canais..."
        viewModelScope.launch {
            val liveLoad = runCatching {
                // A failure of either the live fetch or the live parse sends the loader to the M3U
                // fallback below.
                val raw = coroutineScope { loadLivePayload(base, this@TVPlayerViewModel) }
                withContext(Dispatchers.Default) {
                    LoadAllLibrariesLiveResult(raw, base, this@TVPlayerViewModel).invoke()
                }
            }
            if (liveLoad.isFailure) {
                runCatching {
                    val raw = withContext(Dispatchers.IO) {
                        LoadAllLibrariesM3uLoader(this@TVPlayerViewModel).invoke()
                    }
                    val fallbackChannels = withContext(Dispatchers.Default) {
                        parseM3uChannels(raw)
                    }
                    // Fallback channels are saved through LoadAllLibrariesSaveM3uWork after they
                    // are shown.
                    replaceStateList(channels, fallbackChannels, chunkSize = 250)
                    withContext(Dispatchers.IO) {
                        LoadAllLibrariesSaveM3uWork(this@TVPlayerViewModel, raw).invoke()
                    }
                }
            } else {
                // Only the parsed channel list of the pair is used here.
                val (_, parsedChannels) = liveLoad.getOrThrow()
                // An empty result leaves the list untouched and loading still true until the
                // libraries finish.
                if (parsedChannels.isNotEmpty()) {
                    replaceStateList(channels, parsedChannels, chunkSize = 250)
                    loading = false
                    message = "${channels.size} canais • a carregar filmes e séries..."
                    warmStartupEpg()
                }
            }

            // Resuming happens once: the flag is cleared whether or not a channel is found.
            if (startupAutoResumePending && startupValidatedUsername == sessionUsername && channels.isNotEmpty()) {
                val lastChannelId = repo.loadLastLiveChannel(sessionUsername)
                val savedChannel = channels.firstOrNull { it.id == lastChannelId }
                // Uses the stored last channel, or else the most recent id still present in the
                // list.
                val resumeChannel = savedChannel
                    ?: recent.firstNotNullOfOrNull { id -> channels.firstOrNull { it.id == id } }
                startupAutoResumePending = false
                if (resumeChannel != null) {
                    selectedChannel = resumeChannel
                    // The guide selection is pointed at the resumed channel and saved, and its
                    // direct EPG is requested.
                    requestDirectXtreamEpg(resumeChannel)
                    livePlayerReturnScreen = Screen.GUIDE
                    guideSelectedGroup = resumeChannel.group.ifBlank { guideSelectedGroup }
                    guideSelectedChannelId = resumeChannel.id
                    saveGuideSelection()
                    repo.saveLastLiveChannel(sessionUsername, resumeChannel.id)
                    screen = Screen.HOME
                    message = null
                } else if (liveLoad.isSuccess) {
                    // Only the live-channel path falls back to the home screen
                    screen = Screen.HOME
                }
            }

            message = "${channels.size} canais carregados. A carregar biblioteca..."
            // Movies and series load concurrently. Each result is applied as soon as its own task
            // completes.
            val vodTask = async {
                loadVodLibrary(base, this@TVPlayerViewModel)
            }
            val seriesTask = async {
                loadSeriesLibrary(base, this@TVPlayerViewModel)
            }

            // A null result leaves the previous lists as they are.
            vodTask.await()?.let { (categories, items) ->
                replaceStateList(vodCategories, categories, chunkSize = 200)
                replaceStateList(vodItems, items, chunkSize = 300)
            }
            seriesTask.await()?.let { (categories, items) ->
                replaceStateList(seriesCategories, categories, chunkSize = 200)
                replaceStateList(seriesItems, items, chunkSize = 300)
            }

            // Clears loading even when the live load produced no channels.
            loading = false
            message = "${channels.size} canais • ${vodItems.size} filmes • ${seriesItems.size} séries"
        }
    }

    fun loadFromUrl() {
        loadInternalM3uOnly()
    }

    fun openAccessSelectionFromSettings() {
        accountsScreenOpenedFromHome = false
        startupAutoResumePending = false
        startupValidatedUsername = ""

        // The line check may itself withdraw an expired grace authorization.
        val keepOnBest = hasActiveOnBestLine()
        if (!keepOnBest) {
            primaryOnBestAccessAuthorized = false
            primaryOnBestExpiryTimestamp = null
            primaryServerTemporarilyUnavailable = false
            primaryMaintenanceNotice = null
        }

        // The server session is cleared, but channels and libraries stay in memory until another
        // source is loaded.
        loggedInServer = null
        playbackServer = null
        accountExpiryTimestamp = null
        expiryWarningAcknowledged = false
        sessionUsername = ""
        sessionPassword = ""
        screen =  Screen.LOGIN
        message = null
        activationError = null
        showM3uAccessBlockedPopup = false
    }

    fun logout() {
        accountsScreenOpenedFromHome = false
        startupAutoResumePending = false
        startupValidatedUsername = ""
        primaryOnBestAccessAuthorized = false
        primaryOnBestExpiryTimestamp = null
        showM3uAccessBlockedPopup = false
        loggedInServer = null
        playbackServer = null
        programmingNowNextMap.clear()
        programmingPreviousMap.clear()
        programmingFutureMap.clear()
        internalProgrammingNowNextMap.clear()
        internalProgrammingPreviousMap.clear()
        internalProgrammingFutureMap.clear()
        // Não limpar o EPG Xtream guardado no aparelho.
        accountExpiryTimestamp = null
        expiryWarningAcknowledged = false
        sessionUsername = ""
        sessionPassword = ""
        // Only the non-internal channels are kept.
        val remainingM3uChannels = channels.filterNot { isInternalChannel(it) }
        channels.clear()
        channels.addAll(remainingM3uChannels)
        message = null
        screen =  Screen.LOGIN
    }

    fun shouldShowExpiryWarning(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // A valid device activation hides the expiry warning completely.
        if (hasValidDeviceActivation()) return false
        val expiry = accountExpiryTimestamp ?: return false
        if (expiry <= 0L) return false

        // Timestamps below 1e11 are in seconds
        val expiryMillis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        val remaining = expiryMillis - nowMillis
        // Warn within the last 15 days
        return remaining in 1L..1_296_000_000L
    }

    fun expiryWarningTitle(nowMillis: Long = System.currentTimeMillis()): String {
        val remaining = expiryRemainingMillis(nowMillis)
        return when {
            // One day or less left gives the "ends today" title, and an unknown expiry gives the
            // generic one.
            remaining != null && remaining <= 86_400_000L -> "O SEU SERVIÇO TERMINA HOJE"
            else -> "O SEU SERVIÇO EXPIRA EM BREVE"
        }
    }

    fun expiryWarningMessage(nowMillis: Long = System.currentTimeMillis()): String {
        val remaining = expiryRemainingMillis(nowMillis)
        return when {
            remaining == null -> "A validade do seu acesso termina em ${accountExpiryText()}."
            remaining <= 86_400_000L -> "A validade do seu acesso termina hoje, em ${accountExpiryText()}."
            else -> {
                // Partial days round up, so 1.2 days left reads as 2 days.
                val daysLeft = kotlin.math.ceil(remaining / 86_400_000.0).toInt()
                "Faltam $daysLeft dias para o seu serviço expirar. Data de expiração: ${accountExpiryText()}."
            }
        }
    }

    private fun expiryRemainingMillis(nowMillis: Long): Long? {
        // Null when there is no expiry, using the same seconds rule as the other checks.
        val expiry = accountExpiryTimestamp ?: return null
        if (expiry <= 0L) return null
        val expiryMillis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        return expiryMillis - nowMillis
    }

    fun isServiceExpired(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // A valid activation never counts as expired; otherwise expiry is reached at exactly the
        // expiry instant.
        if (hasValidDeviceActivation()) return false
        val expiry = accountExpiryTimestamp ?: return false
        if (expiry <= 0L) return false
        val expiryMillis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        return nowMillis >= expiryMillis
    }

    fun acknowledgeExpiryWarning() {
        repo.acknowledgeExpiryWarning(accountExpiryTimestamp)
        expiryWarningAcknowledged = true
    }

    fun accountExpiryText(): String {
        val expiry = accountExpiryTimestamp ?: return "Sem expiração"
        if (expiry <= 0L) return "Sem expiração"
        val millis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        // The date is formatted in the device locale. A formatting failure gives "Sem expiração".
        return runCatching {
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(millis))
        }.getOrDefault("Sem expiração")
    }

    private fun normalizeProgrammingKey(value: String): String {
        // Standalone quality and country tags are removed as whole words: "Canal Um HD" becomes
        // "canalum", while "canalhdtv" keeps "hd" because no word boundary surrounds it.
        return value
            .lowercase(Locale.getDefault())
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace("\\p{Mn}+".toRegex(), "")
            .replace("\\b(fhd|fullhd|hd|uhd|4k|8k|sd|hevc|h265|h264|low|pt|portugal)\\b".toRegex(), "")
            .replace("[^a-z0-9]+".toRegex(), "")
            .trim()
    }

    private fun directEpgKeys(channel: Channel): List<String> =
        listOf(channel.tvgId, channel.name, channel.id)
            .map { normalizeProgrammingKey(it) }
            .filter { it.isNotBlank() }
            .distinct()

    private fun nowNextFromWindow(programmes: List<EpgProgramme>, nowMillis: Long = System.currentTimeMillis()): NowNext {
        if (programmes.isEmpty()) return NowNext(null, null)
        // Duplicates with the same start, stop and title are merged, and the rest is sorted by
        // start time.
        val sorted = programmes
            .distinctBy { "${it.startMillis}|${it.stopMillis}|${it.title}" }
            .sortedBy { it.startMillis }
        // For a window of 10:00–11:00 and 11:00–12:00 at 10:30, the first is current and the next
        // is the first starting at 11:00 or later. In a gap at 12:30, there is no current and the
        // next is the first start after now.
        val current = sorted.firstOrNull { nowMillis in it.startMillis until it.stopMillis }
        val next = if (current != null) {
            sorted.firstOrNull { it.startMillis >= current.stopMillis }
        } else {
            sorted.firstOrNull { it.startMillis > nowMillis }
        }
        return NowNext(current, next)
    }

    private fun applyDirectEpgWindow(channel: Channel, programmes: List<EpgProgramme>) {
        // Channels without a positive stream id and empty responses are ignored.
        if (channel.streamId <= 0 || programmes.isEmpty()) return
        val window = programmes
            .distinctBy { "${it.startMillis}|${it.stopMillis}|${it.title}" }
            .sortedBy { it.startMillis }
            .take(DIRECT_EPG_START_LIMIT)
        directXtreamWindowMap[channel.streamId] = window
        val nowNext = nowNextFromWindow(window)
        val future = window
            .filter { it.startMillis > System.currentTimeMillis() }
            .take(DIRECT_EPG_VISIBLE_AHEAD_LIMIT)
        // Writes the same values under every alias key of the channel.
        directEpgKeys(channel).forEach { key ->
            directXtreamNowNextMap[key] = nowNext
            directXtreamFutureMap[key] = future
        }
    }

    private fun loadSavedDirectEpgWindow(channel: Channel): Boolean {
        // Without a user or a stream id there is no saved window to look up.
        if (sessionUsername.isBlank() || channel.streamId <= 0) return false
        val saved = repo.loadDirectEpgWindow(sessionUsername, channel.streamId)
        if (saved.isEmpty()) return false
        applyDirectEpgWindow(channel, saved)
        val updatedAt = repo.directEpgWindowUpdatedAt(sessionUsername, channel.streamId)
        // The saved update time counts towards the 5-minute throttle as well.
        if (updatedAt > 0L) directXtreamEpgUpdatedAt[channel.streamId] = updatedAt
        return true
    }

    fun requestDirectXtreamEpg(channel: Channel) {
        val baseUrl = playbackServer ?: loggedInServer
        if (baseUrl == null) return
        if (sessionUsername.isBlank()) return
        if (channel.streamId <= 0) return

        // A saved window is shown first, so the guide has data while the network is checked.
        loadSavedDirectEpgWindow(channel)

        val now = System.currentTimeMillis()
        val lastUpdated = directXtreamEpgUpdatedAt[channel.streamId] ?: 0L
        // A channel refreshed within the last 5 minutes is skipped, as is one already being
        // fetched.
        if (now - lastUpdated < DIRECT_EPG_MAX_AGE_MS) return
        if (directXtreamEpgLoading[channel.streamId] == true) return

        directXtreamEpgLoading[channel.streamId] = true
        viewModelScope.launch {
            var parsed = emptyList<EpgProgramme>()
            // Try the short EPG first and fall back to the full listing when it yields nothing.
            val shortRaw = withTimeoutOrNull(5_000L) {
                // A failed load or a timeout yields null.
                fetchShortEpgRaw(baseUrl, this@TVPlayerViewModel, channel)
            }

            if (!shortRaw.isNullOrBlank()) {
                parsed = runCatching {
                    withContext(Dispatchers.Default) {
                        parseShortRawEpg(shortRaw, channel)
                    }
                }.getOrElse { emptyList() }
            }
            if (parsed.isEmpty()) {
                val fullRaw = withTimeoutOrNull(6_000L) {
                    fetchFullRawEpg(baseUrl, this@TVPlayerViewModel, channel)
                }
                if (!fullRaw.isNullOrBlank()) {
                    parsed = runCatching {
                        withContext(Dispatchers.Default) {
                            parseFullRawEpg(fullRaw, channel)
                        }
                    }.getOrElse { emptyList() }
                }
            }
            // Only the loading flag is cleared after an empty result, so the next request tries
            // again at once.
            if (parsed.isEmpty()) {
                directXtreamEpgLoading[channel.streamId] = false
                return@launch
            }

            val instant = System.currentTimeMillis()
            // De-duplicates by start and title before the window is applied and saved.
            val ordered = parsed
                .distinctBy { "${it.startMillis}|${it.title}" }
                .sortedBy { it.startMillis }
            applyDirectEpgWindow(channel, ordered)
            withContext(Dispatchers.IO) {
                repo.saveDirectEpgWindow(sessionUsername, channel.streamId, ordered)
            }
            directXtreamEpgUpdatedAt[channel.streamId] = instant
            directXtreamEpgLoading[channel.streamId] = false
        }
    }

    fun programmingForChannel(channel: Channel): NowNext {
        // Internal channels only read the internal maps, using the stricter validInternalValue.
        if (isInternalChannel(channel)) {
            val keys = directEpgKeys(channel)
            val now = System.currentTimeMillis()
            keys.forEach { key ->
                internalProgrammingNowNextMap[key]?.validInternalValue(now)?.let { return it }
            }
            return NowNext()
        }
        if (channel.streamId > 0) {
            // The in-memory window is tried first; the saved window is read from the repository on
            // each call until the memory window gives a value.
            directXtreamWindowMap[channel.streamId]?.let { cached ->
                val nowNext = nowNextFromWindow(cached)
                if (nowNext.now != null || nowNext.next != null) return nowNext
            }
            val saved = repo.loadDirectEpgWindow(sessionUsername, channel.streamId)
            if (saved.isNotEmpty()) {
                applyDirectEpgWindow(channel, saved)
                val savedNowNext = nowNextFromWindow(saved)
                if (savedNowNext.now != null || savedNowNext.next != null) return savedNowNext
            }
        }
        val keys = directEpgKeys(channel)
        val now = System.currentTimeMillis()
        // Then the direct map, the user EPG and the internal EPG, in that order. The first
        // non-stale entry wins.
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
        // If the stored current programme has ended but the stored next one is now on air, the
        // next becomes current with no next. Null means the entry is stale.
        this.now?.let { programme -> if (now in programme.startMillis until programme.stopMillis) return this }
        this.next?.let { programme -> if (now in programme.startMillis until programme.stopMillis) return NowNext(now = programme) }
        return null
    }

    private fun NowNext.validValue(now: Long): NowNext? {
        // Same rule as validInternalValue, applied to the maps used for provider channels.
        this.now?.let { programme -> if (now in programme.startMillis until programme.stopMillis) return this }
        this.next?.let { programme -> if (now in programme.startMillis until programme.stopMillis) return NowNext(now = programme) }
        return null
    }

    fun futureProgrammingForChannel(channel: Channel): List<EpgProgramme> {
        if (isInternalChannel(channel)) {
            val keys = directEpgKeys(channel)
            // Internal channels take their future list from the internal map only.
            keys.forEach { key ->
                internalProgrammingFutureMap[key]?.let { return it }
            }
            return emptyList()
        }
        val now = System.currentTimeMillis()
        if (channel.streamId > 0) {
            // The window in memory is preferred to the saved one. Both are filtered to future
            // programmes at the time of the call.
            val cached = directXtreamWindowMap[channel.streamId]
                ?: repo.loadDirectEpgWindow(sessionUsername, channel.streamId)
            if (cached.isNotEmpty()) {
                return cached
                    .filter { it.startMillis > now }
                    .sortedBy { it.startMillis }
                    .take(DIRECT_EPG_VISIBLE_AHEAD_LIMIT)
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

    fun previousProgrammingForChannel(channel: Channel): List<EpgProgramme> {
        val providerKeys = listOf(channel.tvgId, channel.name, channel.id)
            .map(::normalizeProgrammingKey)
            .filter { it.isNotBlank() }
            .distinct()

        if (isInternalChannel(channel)) {
            // Internal channels read only the internal previous map.
            providerKeys.forEach { key ->
                internalProgrammingPreviousMap[key]?.let { return it }
            }
            return emptyList()
        }

        val channelKeys = listOf(channel.tvgId, channel.name, channel.id)
            .map(::normalizeProgrammingKey)
            .filter { it.isNotBlank() }
            .distinct()
        // Provider channels try the user EPG first and then the internal EPG.
        channelKeys.forEach { key ->
            programmingPreviousMap[key]?.let { return it }
        }
        channelKeys.forEach { key ->
            internalProgrammingPreviousMap[key]?.let { return it }
        }
        return emptyList()
    }

    private fun warmDirectEpgForChannels(source: List<Channel>, limit: Int = 18) {
        // Channels without a positive stream id are skipped, and stream ids are de-duplicated.
        // Each request throttles itself, so repeated warming is cheap.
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
        // Picks up to maxChannels distinct streams before the batched job is started.
        val candidates = source
            .asSequence()
            .filter { it.streamId > 0 }
            .distinctBy { it.streamId }
            .take(maxChannels.coerceAtLeast(1))
            .toList()
        if (candidates.isEmpty()) return
        viewModelScope.launch {
            // Batches run in order with a pause between them: 120 channels in batches of 4 make 30
            // batches and about 52 s at 1800 ms. The job is tied to viewModelScope, so it stops
            // when the ViewModel is cleared.
            warmDirectEpgProgressively(pending = candidates, batchSize = batchSize, pauseMs = pauseMs)
        }
    }

    private fun warmStartupEpg() {
        // Runs only with a server session and a loaded list.
        if (loggedInServer == null || channels.isEmpty()) return
        val selectedChannelId = repo.loadLastLiveChannel(sessionUsername)
        channels.firstOrNull { it.id == selectedChannelId }?.let { requestDirectXtreamEpg(it) }
        // The warming seeds come from the guide's current group, or else from the group of the
        // last channel.
        val group = guideSelectedGroup.ifBlank {
            channels.firstOrNull { it.id == selectedChannelId }?.group.orEmpty()
        }
        val seedList = if (group.isNotBlank()) channels.filter { it.group == group } else channels.toList()
        // The first 12 are requested at once, and up to 120 are then warmed in batches.
        warmDirectEpgForChannels(seedList, limit = 12)
        warmDirectEpgProgressively(seedList, maxChannels = 120)
    }

    fun openInternalProgramming(groupName: String) {
        // Asking for internal TV while an M3U list is open shows the list's own groups instead. An
        // internal or missing selection falls back to the first visible group.
        if (
            groupName.equals("tv", ignoreCase = true) &&
            activeM3uProfileUrl.isNotBlank()
        ) {
            guideEntryFilterGroup = ""
            val selectedGroup = guideSelectedGroup
            if (
                selectedGroup == "__ONBEST_INTERNAL_TV__" ||
                    selectedGroup == "__ONBEST_INTERNAL_RADIOS__" ||
                    selectedGroup == "__ONBEST_INTERNAL_BEACHCAM__" ||
                    selectedGroup !in groups()
            ) {
                guideSelectedGroup = groups().firstOrNull().orEmpty()
            }
            guideSelectedChannelId = ""
            guideChannelScrollIndex = 0
            guideChannelScrollOffset = 0
            saveGuideSelection()
            openCurrentProgramming(clearEntryFilter = true)
            return
        }

        // Other names are mapped to an internal group. An unknown name clears the entry filter but
        // keeps the current guide selection.
        val canonical = canonicalInternalGroup(groupName)
        guideEntryFilterGroup = canonical.orEmpty()
        if (canonical != null) {
            guideSelectedGroup = canonical
            guideSelectedChannelId = ""
            guideChannelScrollIndex = 0
            guideChannelScrollOffset = 0
            saveGuideSelection()
        }
        openCurrentProgramming(clearEntryFilter = false)
    }

    fun openCurrentProgramming(clearEntryFilter: Boolean = true) {
        if (clearEntryFilter) guideEntryFilterGroup = ""
        screen = Screen.GUIDE
        message = null
        // Seeds are the channels of the selected guide group, or all visible channels when none is
        // selected.
        val seedChannels = guideSelectedGroup
            .takeIf { it.isNotBlank() }
            ?.let { selected -> channels.filter { it.group == selected } }
            ?: visibleLiveChannels()
        warmDirectEpgForChannels(seedChannels, limit = 16)
        warmDirectEpgProgressively(seedChannels, maxChannels = 120)
        // With no guide data in memory, cached data is loaded; otherwise only a stale cache starts
        // a refresh.
        if (programmingNowNextMap.isEmpty() && directXtreamNowNextMap.isEmpty()) {
            loadCurrentProgrammingFromCache()
        } else {
            if (!isUserEpgCacheFresh(sessionUsername)) {
                refreshUserEpgInBackground(sessionUsername, config.epgUrl)
            }
        }
    }

    // Stores each channel's programming under every normalized key it may be looked up by.
    internal fun applyProgrammingXml(xml: String) {
        val (rawNowNext, rawPrevious) = XmlTvParser.parseGuideWindow(xml, previousHours = 48)
        // Only 4 upcoming programmes per channel are kept here, against 12 for the internal EPG.
        val rawFuture = XmlTvParser.parseFutureProgrammes(xml, perChannelLimit = 4)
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
        // The three maps are replaced only after all parsing has finished.
        programmingNowNextMap.clear()
        programmingNowNextMap.putAll(normalizedNowNext)
        programmingPreviousMap.clear()
        programmingPreviousMap.putAll(normalizedPrevious)
        programmingFutureMap.clear()
        programmingFutureMap.putAll(normalizedFuture)
    }

    fun loadCurrentProgrammingFromCache() {
        viewModelScope.launch {
            val snapshotLoaded = loadProcessedEpgSnapshot(sessionUsername)
            // The cached XML is only parsed when no processed snapshot matches the current raw
            // cache.
            if (!snapshotLoaded) {
                val cached = withContext(Dispatchers.IO) {
                    loadCachedUserXml()
                }
                if (cached.isNotBlank()) {
                    runCatching {
                        withContext(Dispatchers.Default) {
                            applyCachedProgrammingXml(cached)
                        }
                        saveProcessedEpgSnapshot(sessionUsername)
                    }
                }
            }

            if (!isUserEpgCacheFresh(sessionUsername)) {
                refreshUserEpgInBackground(sessionUsername, config.epgUrl)
            }
        }
    }

    fun updateCurrentProgramming() {
        // Only one refresh runs at a time. A user without an EPG URL gets a message and no
        // request.
        if (programmingLoading) return
        val url = config.epgUrl.trim()
        if (url.isBlank()) {
            message = "Este utilizador não tem EPG configurado."
            return
        }

        programmingLoading = true
        message = "A atualizar EPG..."
        viewModelScope.launch {
            runCatching {
                val xmltv = withContext(Dispatchers.IO) { loadProgrammingXml(url) }
                // A response with no programme tag is reported as invalid.
                if (!xmltv.contains("<programme", ignoreCase = true)) {
                    throw IllegalStateException("O servidor não devolveu um EPG válido.")
                }

                withContext(Dispatchers.Default) {
                    applyProgrammingXmlOnScope(xmltv)
                }
                withContext(Dispatchers.IO) {
                    cacheProgrammingXml(xmltv)
                }
                saveProcessedEpgSnapshot(sessionUsername)
            }.onSuccess {
                // Clearing the update times lifts the 5-minute throttle, so the warm call below
                // refetches the visible channels.
                directXtreamEpgUpdatedAt.clear()
                warmDirectEpgForChannels(visibleLiveChannels(), 24)
                message = "EPG atualizado e guardado no dispositivo."
            }.onFailure { error ->
                message = "Não foi possível atualizar o EPG: ${error.message ?: "erro desconhecido"}"
            }
            programmingLoading = false
        }
    }

    fun groups(): List<String> = channels.map { it.group }.distinct()
        .filter { it.isNotBlank() && (activeM3uProfileUrl.isBlank() || !activeM3uHiddenGroups.contains(it)) }.sorted()

    fun visibleLiveChannels(): List<Channel> {
        return channels.filter {
            !(activeM3uProfileUrl.isNotBlank() && activeM3uHiddenGroups.contains(it.group))
        }
    }

    fun filteredChannels(query: String = ""): List<Channel> {
        val source = channels.filter {
            !(activeM3uProfileUrl.isNotBlank() && activeM3uHiddenGroups.contains(it.group))
        }
        // A blank selectedGroup means all visible groups.
        val byGroup = if (selectedGroup.isBlank()) source else source.filter { it.group == selectedGroup }
        if (query.isBlank()) return byGroup
        return byGroup.filter {
            it.name.contains(query, true) ||
                displayCategoryName(it.group).contains(query, true) ||
                it.group.contains(query, true) ||
                it.number.toString() == query.trim()
        }
    }

    fun vodCategoryNames(): List<Pair<String, String>> = listOf("Todos" to "Todos", "__FAVORITOS__" to "Favoritos") + vodCategories.map { category ->
        val locked = isAdultCategory(category.name) && hasParentalPin() && !isVodAdultUnlocked(category.id)
        category.id to if (locked) "[BLOQUEADO] ${category.name}" else category.name
    }

    fun vodCategoryName(categoryId: String): String {
        // An unknown id gives "", which isAdultCategory treats as non-adult.
        return vodCategories.firstOrNull { it.id == categoryId }?.name ?: ""
    }

    fun isAdultVodCategoryId(categoryId: String): Boolean = isAdultCategory(vodCategoryName(categoryId))

    fun filteredVod(query: String): List<VodItem> {
        // The favourites entry filters by the stored favourite ids; any other value is a category
        // id.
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

    /**
     * Basic details from the list item are shown at once and replaced if the info request
     * succeeds.
     */
    fun openSeries(series: SeriesItem) {
        selectedSeries = series

        selectedSeriesDetails = 
            SeriesDetails(
                name = series.name,
                plot = series.plot,
                rating = series.rating,
                coverUrl = series.logoUrl
            )
        

        episodes.clear()
        seriesLoading = true
        screen = Screen.SERIES_EPISODES
        message = null

        // Without a server the spinner stops and the episode list stays empty.
        val server = loggedInServer ?: run {
            seriesLoading = false
            return
        }

        viewModelScope.launch {
            runCatching {
                val json = withContext(Dispatchers.IO) {
                    loadSeriesInfoJson(server, this@TVPlayerViewModel, series)
                }

                val loadedEpisodes = withContext(Dispatchers.Default) {
                    parseSeriesEpisodes(json)
                }

                val details = withContext(Dispatchers.Default) {
                    parseSeriesDetails(this, series, json)
                }

                episodes.clear()
                episodes.addAll(loadedEpisodes)
                selectedSeriesDetails = details
                // Any started episode marks the series as being watched once the episodes are
                // known.
                refreshSelectedSeriesTrackingFromEpisodes()
            }.onFailure {
                message = "Não foi possível carregar toda a informação da série."
            }
            seriesLoading = false
        }
    }

    fun playSeriesNow() {
        ensureWatchedLoaded()
        // Plays the first unwatched episode by season and number, or the very first one when all
        // are watched.
        val episodeToPlay =
            episodes
                .sortedWith(compareBy<EpisodeItem> { it.season }
                    .thenBy { it.episodeNumber })
                .firstOrNull { it.id !in watchedEpisodeIds }
                ?: episodes
                    .sortedWith(compareBy<EpisodeItem> { it.season }
                        .thenBy { it.episodeNumber })
                    .firstOrNull()
        episodeToPlay?.let { playEpisode(it) }
    }

    private fun ensureTrackedSeriesLoaded() {
        // Loads at most once per session; clearExpiredPrimarySession resets the flag.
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
        // Ids of zero or below and a missing user are ignored. The set is only written when it
        // actually changes.
        if (seriesId <= 0 || sessionUsername.isBlank()) return
        ensureTrackedSeriesLoaded()
        if (seriesId !in trackedSeriesIds) {
            trackedSeriesIds.add(seriesId)
            repo.saveTrackedSeriesIds(sessionUsername, trackedSeriesIds.toSet())
        }
    }

    private fun refreshSelectedSeriesTrackingFromEpisodes() {
        // Nothing is marked while the episode list is still empty.
        if (episodes.isEmpty()) return
        val hasStartedEpisode = episodes.any { episode ->
            episodeProgressPercent(episode.id) > 0 || isEpisodeWatched(episode.id)
        }
        if (hasStartedEpisode) {
            markSelectedSeriesBeingWatched()
        }
    }

    private fun ensureSeriesFavoritesLoaded() {
        if (sessionUsername.isBlank()) return
        // The stored ids are loaded only while the list is empty.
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
        // Toggles and then saves the whole set for the current user.
        if (item.id in seriesFavoriteIds) {
            seriesFavoriteIds.remove(item.id)
            message = "Série removida dos favoritos."
        } else {
            seriesFavoriteIds.add(item.id)
            message = "Série adicionada aos favoritos."
        }
        repo.saveSeriesFavoriteIds(sessionUsername, seriesFavoriteIds.toSet())
    }

    private fun ensureVodFavoritesLoaded() {
        if (sessionUsername.isBlank()) return
        // The VOD favourites follow the same load-once-while-empty rule.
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
            message = "Filme removido dos favoritos."
        } else {
            vodFavoriteIds.add(item.id)
            message = "Filme adicionado aos favoritos."
        }
        repo.saveVodFavoriteIds(sessionUsername, vodFavoriteIds.toSet())
    }

    private fun ensureWatchedLoaded() {
        // Each watched list is filled separately, only while it is empty.
        if (sessionUsername.isBlank()) return
        if (watchedVodIds.isEmpty()) {
            watchedVodIds.addAll(repo.loadWatchedIds(sessionUsername, "vod"))
        }
        if (watchedEpisodeIds.isEmpty()) {
            watchedEpisodeIds.addAll(repo.loadWatchedIds(sessionUsername, "episode"))
        }
    }

    private fun ensureVodProgressLoaded(id: Int) {
        // Each id is loaded from the repository once. Later calls read the cached pair, even when
        // it is (0, 0).
        if (id <= 0 || sessionUsername.isBlank() || vodProgressState.containsKey(id)) return
        vodProgressState[id] = repo.loadVodProgress(sessionUsername, id)
    }

    fun vodProgress(id: Int): Pair<Long, Long> {
        ensureVodProgressLoaded(id)
        return vodProgressState[id] ?: (0L to 0L)
    }

    fun vodProgressFraction(id: Int): Float {
        val (position, duration) = vodProgress(id)
        if (duration <= 0L) return 0f
        // 30 minutes into a 120-minute movie gives 0.25, so 25 %. The value is clamped to the
        // range 0–1.
        return (position.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0).toFloat()
    }

    fun vodProgressPercent(id: Int): Int {
        return (vodProgressFraction(id) * 100f).toInt().coerceIn(0, 100)
    }

    // Nearly finished movies start again from the beginning.
    fun vodResumePosition(id: Int): Long {
        val (position, duration) = vodProgress(id)
        if (duration <= 0L) return 0L
        // 114 of 120 minutes is 0.95, at or above 0.90, so playback restarts at 0.
        val progress = position.toDouble() / duration.toDouble()
        return if (progress >= VOD_PROGRESS_AUTOCLOSE_WATCHED_THRESHOLD) {
            0L
        } else {
            position.coerceAtLeast(0L)
        }
    }

    fun saveVodPlaybackProgress(id: Int, positionMs: Long, durationMs: Long) {
        if (id <= 0 || sessionUsername.isBlank() || durationMs <= 0L) return
        // The position is clamped to the duration. Unknown durations are not saved at all.
        val safePosition = positionMs.coerceIn(0L, durationMs)
        vodProgressState[id] = safePosition to durationMs
        repo.saveVodProgress(sessionUsername, id, safePosition, durationMs)
        val progress = safePosition.toDouble() / durationMs.toDouble()
        ensureWatchedLoaded()
        // At 90 % or more the movie is marked watched; saving a lower position later removes the
        // mark again.
        if (progress >= VOD_PROGRESS_AUTOCLOSE_WATCHED_THRESHOLD) {
            if (!watchedVodIds.contains(id)) {
                watchedVodIds.add(id)
                repo.saveWatchedIds(sessionUsername, "vod", watchedVodIds.toSet())
            }
        } else if (watchedVodIds.contains(id)) {
            watchedVodIds.remove(id)
            repo.saveWatchedIds(sessionUsername, "vod", watchedVodIds.toSet())
        }
    }

    fun clearVodProgress(id: Int) {
        if (id <= 0 || sessionUsername.isBlank()) return
        // Only the position is reset; the known duration is kept.
        val duration = vodProgress(id).second.coerceAtLeast(0L)
        vodProgressState[id] = 0L to duration
        repo.saveVodProgress(sessionUsername, id, 0L, duration)
        ensureWatchedLoaded()
        if (watchedVodIds.contains(id)) {
            watchedVodIds.remove(id)
            repo.saveWatchedIds(sessionUsername, "vod", watchedVodIds.toSet())
        }
    }

    fun markVodCompleted(id: Int) {
        // When the duration is unknown, 1 ms is used, so the saved position and duration are equal
        // and the movie counts as watched.
        val duration = vodProgress(id).second.coerceAtLeast(1L)
        saveVodPlaybackProgress(id, duration, duration)
    }

    /**
     * Uses the same 0.90 threshold as saveVodPlaybackProgress.
     */
    fun isVodWatched(id: Int): Boolean = vodProgressFraction(id) >= 0.90f

    fun vodPlayLabel(id: Int): String {
        val percent = vodProgressPercent(id)
        return when {
            // 90 % or more offers watching again, any progress offers continuing, and none offers
            // starting.
            percent >= 90 -> "VER NOVAMENTE"
            percent > 0 -> "CONTINUAR"
            else -> "VER AGORA"
        }
    }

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

    fun episodeResumePosition(id: Int): Long {
        val (position, duration) = episodeProgress(id)
        // With an unknown duration the saved position is used as it stands.
        if (duration <= 0L) return position.coerceAtLeast(0L)
        // A finished episode restarts from 0.
        return if (position >= duration) 0L else position.coerceAtLeast(0L)
    }

    fun saveEpisodePlaybackProgress(id: Int, positionMs: Long, durationMs: Long) {
        if (id <= 0 || sessionUsername.isBlank() || durationMs <= 0L) return
        val safePosition = positionMs.coerceIn(0L, durationMs)
        episodeProgressState[id] = safePosition to durationMs
        repo.saveEpisodeProgress(sessionUsername, id, safePosition, durationMs)
        // Any positive position marks the selected series as being watched.
        if (safePosition > 0L) markSelectedSeriesBeingWatched()
        ensureWatchedLoaded()
        // Unlike movies, an episode only counts as watched at its full duration.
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

    fun isEpisodeWatched(id: Int): Boolean {
        ensureWatchedLoaded()
        val (position, duration) = episodeProgress(id)
        // When a duration is known, progress decides; otherwise the stored watched list does.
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
     * Counts episodes with any progress or a watched mark.
     */
    fun seasonStartedCount(items: List<EpisodeItem>): Int = items.count { episodeProgressPercent(it.id) > 0 || isEpisodeWatched(it.id) }

    fun playEpisode(item: EpisodeItem) {
        // Starting an episode counts as watching its series.
        markSelectedSeriesBeingWatched()
        selectedEpisode = item
        go(Screen.SERIES_PLAYER)
    }

    fun seriesEpisodeUrl(item: EpisodeItem): String {
        // Returns "" when no server is available.
        val base = playbackServer ?: loggedInServer ?: return ""
        return XtreamAuth.seriesStreamUrl(base, sessionUsername, sessionPassword, item.id, item.containerExtension)
    }

    fun clearParentalPendingVod() {
        parentalPendingVod = null
    }

    fun unlockAndOpenPendingVod(pin: String): Boolean {
        val item = parentalPendingVod ?: return false
        if (!verifyParentalPin(pin)) return false
        // Unlocks only the movie's category and drops any live unlock before the details are
        // reopened through the gate.
        parentalUnlockedSession = true
        PlayerManager.setParentalUnlockedForSession(true)
        parentalUnlockedVodCategoryId = item.categoryId
        parentalUnlockedLiveGroup = null
        parentalPendingVod = null
        openVodDetails(item)
        return true
    }

    fun openVodDetails(item: VodItem) {
        // A locked adult category only records the pending movie, so the UI can ask for the PIN.
        if (isAdultVodCategoryId(item.categoryId) && hasParentalPin() && !isVodAdultUnlocked(item.categoryId)) {
            parentalPendingVod = item
            return
        }
        selectedVod = item
        vodDetailsLoading = false
        // Basic details from the list item are shown at once; the release date falls back to the
        // added date.
        selectedVodDetails = 
            VodDetails(
                item.name,
                item.plot,
                item.genre,
                item.duration,
                item.releaseDate.ifBlank { item.addedDate },
                item.rating,
                item.director,
                item.cast,
                "",
                item.logoUrl
            )
        
        message = null
        screen = Screen.VOD_DETAILS

        val base = loggedInServer
        // Enrichment runs only with a server session. A null or failed result keeps the basic
        // details.
        if (base != null && sessionUsername.isNotBlank()) {
            vodDetailsLoading = true
            // Shows the basic details at once, then replaces them with the enriched ones if they load.
            viewModelScope.launch {
                runCatching {
                    val json = withContext(Dispatchers.IO) { loadVodInfoJson(base, this@TVPlayerViewModel, item) }
                    withContext(Dispatchers.Default) { enrichVodDetails(this, this@TVPlayerViewModel, json, item) }
                }.onSuccess { enriched -> enriched?.let { selectedVodDetails = it } }
                vodDetailsLoading = false
            }
        }
    }

    fun playSelectedVod() {
        selectedVod ?: return
        go(Screen.VOD_PLAYER)
    }

    fun playVod(item: VodItem) {
        selectedVod = item
        go(Screen.VOD_PLAYER)
    }

    fun vodUrl(item: VodItem): String {
        // Returns "" when no server is available.
        val base = playbackServer ?: loggedInServer ?: return ""
        return XtreamAuth.vodStreamUrl(base, sessionUsername, sessionPassword, item.id, item.containerExtension)
    }

    /**
     * Only channels with archive enabled and a stream id are listed.
     */
    fun catchupChannels(): List<Channel> = channels.filter { it.catchupEnabled && it.streamId > 0 }

    private fun firstEpgListingSummary(raw: String): String {
        if (raw.isBlank()) return "Primeiro epg_listing: vazio"
        return try {
            val root = JSONObject(raw.trim())
            // Returns early for a missing or empty listings array.
            val listings = root.optJSONArray("epg_listings")
            if (listings == null || listings.length() == 0) return "Primeiro epg_listing: inexistente"
            val first = listings.optJSONObject(0) ?: return "Primeiro epg_listing: não é objeto JSON"
            val keys = mutableListOf<String>()
            val keyIterator = first.keys()
            while (keyIterator.hasNext()) keys.add(keyIterator.next())
            // Keys are sorted, so the report order does not depend on the JSON key order.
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
                    if (sessionPassword.isNotBlank()) value = value.replace(sessionPassword, "***")
                    // Each value is cut to 180 characters.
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
            // Objects report up to 12 keys and the sizes of epg_listings and data when present;
            // other text shows its first 80 characters.
            when {
                text.startsWith("{") -> {
                    val obj = JSONObject(text)
                    val keys = obj.keys().asSequence().take(12).toList()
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

    /**
     * Builds the catch-up diagnostic report for a channel: writes the header, runs the timed
     * EPG fetches and parses, and stores the report text.
     */
    fun runCatchupDiagnostics(channel: Channel) {
        val base = loggedInServer

        val header = buildString {
            appendLine("DIAGNÓSTICO CATCH UP")
            appendLine("Canal: ${channel.name}")
            appendLine("stream_id: ${channel.streamId}")
            appendLine("tvg_id: ${channel.tvgId.ifBlank { "(vazio)" }}")
            appendLine("tv_archive: ${if (channel.catchupEnabled) "1 / ativo" else "0 / inativo"}")
            appendLine("tv_archive_duration: ${channel.archiveDays}")
            // Only the URL scheme of the server is shown, to keep the host and credentials out of
            // the report.
            appendLine("Servidor: ${base?.substringBefore("://") ?: "(sem sessão)"}://***")
            appendLine("A testar endpoints...")
        }
        // The header is published before any request, so the UI shows progress at once.
        catchupDiagnosticText = header

        // Without a server, a user or a stream id, only the header and this note appear.
        if (base.isNullOrBlank() || sessionUsername.isBlank() || channel.streamId <= 0) {
            catchupDiagnosticText += "\nNão é possível testar: falta servidor/sessão/stream_id."
            return
        }

        viewModelScope.launch {
            val sb = StringBuilder(catchupDiagnosticText)

            sb.appendLine()
            sb.appendLine("--- EPG completo ---")
            val fullRaw = withTimeoutOrNull(6000L) { fetchChannelEpgRaw(base, this@TVPlayerViewModel, channel) }
            when {
                fullRaw == null -> sb.appendLine("TIMEOUT após 6 s")
                // Responses starting with "__ERROR__:" carry an error description, which is
                // printed without the marker.
                fullRaw.startsWith("__ERROR__:") -> sb.appendLine(fullRaw.removePrefix("__ERROR__:"))
                else -> {
                    sb.appendLine("Resposta: ${fullRaw.length} caracteres")
                    sb.appendLine(jsonShapeSummary(fullRaw))
                    sb.appendLine()
                    sb.appendLine(firstEpgListingSummary(fullRaw))
                    sb.appendLine()

                    val parsed = runCatching { withContext(Dispatchers.Default) { parseChannelEpg(fullRaw, channel) } }
                        .getOrDefault(emptyList())
                    sb.appendLine("Programas interpretados: ${parsed.size}")
                    sb.appendLine("has_archive=true: ${parsed.count { it.hasArchive == true }} | false: ${parsed.count { it.hasArchive == false }}")
                }
            }
            // The full EPG part is published before the short EPG test starts.
            catchupDiagnosticText = sb.toString()

            sb.appendLine()
            sb.appendLine("--- Short EPG ---")
            val shortRaw = withTimeoutOrNull(6000L) { CatchupShortEpgFetcher(base, this@TVPlayerViewModel, channel)(this) }
            when {
                shortRaw == null -> sb.appendLine("TIMEOUT após 6 s")
                shortRaw.startsWith("__ERROR__:") -> sb.appendLine(shortRaw.removePrefix("__ERROR__:"))
                else -> {
                    sb.appendLine("Resposta: ${shortRaw.length} caracteres")
                    sb.appendLine(jsonShapeSummary(shortRaw))
                    sb.appendLine()
                    sb.appendLine(firstEpgListingSummary(shortRaw))
                    sb.appendLine()

                    val parsed = runCatching { withContext(Dispatchers.Default) { CatchupEpgParser(shortRaw, channel)(this) } }
                        .getOrDefault(emptyList())
                    sb.appendLine("Programas interpretados: ${parsed.size}")
                }
            }

            sb.appendLine()
            sb.appendLine("--- EPG local/cache ---")
            // Uses the previous-programme maps already in memory.
            val localPrevious = cachedPreviousProgrammesForChannel(channel)
            sb.appendLine("Programas anteriores em memória: ${localPrevious.size}")
            val cachedXml = withContext(Dispatchers.IO) { loadCachedXml(this@TVPlayerViewModel) }
            sb.appendLine("XMLTV guardado: ${if (cachedXml.isBlank()) "NÃO" else "SIM (${cachedXml.length} caracteres)"}")
            if (!cachedXml.isBlank()) {
                val fromXml = runCatching {
                    withContext(Dispatchers.Default) {
                        catchupFromXml(this@TVPlayerViewModel, channel, cachedXml)
                    }
                }.getOrDefault(emptyList())
                sb.appendLine("Programas anteriores encontrados no XMLTV: ${fromXml.size}")
            }

            sb.appendLine()
            sb.appendLine("--- URL de arquivo ---")
            sb.appendLine("Formato principal: /timeshift/USER/PASS/DURAÇÃO/INÍCIO/${channel.streamId}.ts")
            sb.appendLine("Formato alternativo 1: /streaming/timeshift.php?...stream=${channel.streamId}&start=...")
            sb.appendLine("Formato alternativo 2: /timeshifts/USER/PASS/DURAÇÃO/${channel.streamId}/INÍCIO.ts")
            sb.appendLine("Credenciais ocultadas neste relatório.")

            catchupDiagnosticText = sb.toString()
        }
    }

    private fun cachedPreviousProgrammesForChannel(channel: Channel): List<EpgProgramme> {
        // Keys of the channel's tvg id, id and name. Exact matches are tried first.
        val wanted = listOf(channel.tvgId, channel.id, channel.name)
            .map { normalizeProgrammingKey(it) }
            .filter { it.isNotBlank() }
            .distinct()
        val exact = linkedSetOf<EpgProgramme>()
        for (key in wanted) {
            programmingPreviousMap[key]?.let { exact += it }
        }
        if (exact.isNotEmpty()) return exact.distinctBy { "${it.startMillis}|${it.title}" }.sortedBy { it.startMillis }
        // Sem correspondência exacta: aceita chaves com pelo menos 4 caracteres contidas uma na outra.
        for ((cachedKey, programmes) in programmingPreviousMap) {
            // Without exact matches, keys of at least 4 characters that contain each other are
            // accepted: "canal" matches "canalnoticias", but a 3-character key never does.
            if (wanted.any { key -> (key.length >= 4 && cachedKey.contains(key)) || (cachedKey.length >= 4 && key.contains(cachedKey)) }) {
                exact += programmes
            }
        }
        return exact.distinctBy { "${it.startMillis}|${it.title}" }.sortedBy { it.startMillis }
    }

    private fun m3uXtreamAccess(channel: Channel): M3uXtreamAccess? {
        val raw = channel.streamUrl.trim()
        val match = Regex("^(https?://[^/]+)/(?:live/)?([^/?#]+)/([^/?#]+)/(\\d+)(?:\\.[A-Za-z0-9]+)?(?:[?#].*)?$", RegexOption.IGNORE_CASE).matchEntire(raw) ?: return null
        val streamId = channel.streamId
        // The stream id comes from the channel, not from the URL digits.
        if (streamId <= 0) return null
        return M3uXtreamAccess(match.groupValues[1], match.groupValues[2], match.groupValues[3])
    }

    /**
     * Catch-up is offered for archive-enabled channels or for streams whose URL carries
     * credentials.
     */
    fun canOfferCatchup(channel: Channel): Boolean = channel.catchupEnabled || m3uXtreamAccess(channel) != null

    fun openCatchup(channel: Channel) {
        catchupDiagnosticText = ""
        selectedCatchupChannel = channel
        selectedCatchupDayOffset = 0
        catchupProgrammeCache.clear()
        screen = Screen.CATCHUP_PROGRAMMES
        catchupLoading = true
        message = "A carregar programas arquivados..."
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // With 5 archive days, only programmes that started within the last 432_000_000 ms are
            // kept.
            val oldest = now - catchupAvailableDays(channel) * 24L * 60L * 60L * 1000L
            // Primeiro tenta o arquivo do servidor, com os dados do URL M3U ou da sessão.
            var result: List<EpgProgramme> = emptyList()
            val access = m3uXtreamAccess(channel)
            // Credentials found in the stream URL take priority over the session.
            val base = access?.base ?: loggedInServer
            val user = access?.user ?: sessionUsername
            val pass = access?.pass ?: sessionPassword
            if (!base.isNullOrBlank() && !user.isNullOrBlank() && channel.streamId > 0) {
                runCatching {
                    val raw = withContext(Dispatchers.IO) { loadCatchupRaw(base, user, pass, channel) }
                    result = withContext(Dispatchers.Default) { parseCatchup(raw, channel) }
                }.onFailure { result = emptyList() }
            }
            // Alternativas: cache Previous, EPG já terminado e, por fim, o XML em cache.
            if (result.isEmpty()) result = cachedPreviousProgrammesForChannel(channel)
            // Each fallback runs only when the previous source found nothing.
            if (result.isEmpty()) result = epgProgrammesForChannel(channel).filter { it.stopMillis <= now }
            if (result.isEmpty() && !sessionUsername.isNullOrBlank()) {
                val cached = withContext(Dispatchers.IO) { loadCatchupCachedXml() }
                if (!cached.isNullOrBlank()) {
                    result = runCatching { withContext(Dispatchers.Default) { catchupFromCachedXml(channel, cached) } }.getOrElse { emptyList() }
                }
            }
            // Keeps programmes inside the window that have ended and are not marked as without
            // archive; duplicates by start and title are removed and the list is sorted newest
            // first.
            result = result.filter { programme -> programme.startMillis >= oldest && programme.stopMillis <= now && programme.hasArchive != false }
                .distinctBy { "${it.startMillis}|${it.title}" }.sortedByDescending { it.startMillis }
            catchupProgrammeCache.clear()
            catchupProgrammeCache.addAll(result)
            catchupLoading = false
            message = if (result.isEmpty()) "Não existem programas arquivados disponíveis neste período." else "${result.size} programas arquivados disponíveis."
        }
    }

    internal fun catchupProgrammesFromCachedXml(channel: Channel, xml: String): List<EpgProgramme> {
        // Archive days × 24 + 2 hours, capped at 122: 5 days gives 122 and 2 days gives 50.
        val hours = (catchupAvailableDays(channel) * 24 + 2).coerceAtMost(122)
        val (_, byChannel) = XmlTvParser.parseGuideWindow(xml, previousHours = hours)
        val wanted = listOf(channel.tvgId, channel.id, channel.name)
            .map { normalizeProgrammingKey(it) }
            .filter { it.isNotBlank() }
            .distinct()
        val exact = linkedSetOf<EpgProgramme>()
        // Primeira passagem: chaves normalizadas iguais às do canal.
        for ((key, value) in byChannel) {
            val keys = buildList {
                add(normalizeProgrammingKey(key))
                value.firstOrNull()?.channelName?.let { add(normalizeProgrammingKey(it)) }
            }.filter { it.isNotBlank() }
            // A guide entry matches when its id or channel name normalizes to one of the channel's
            // keys.
            if (keys.any { it in wanted }) exact.addAll(value)
        }
        if (exact.isNotEmpty()) return exact.sortedBy { it.startMillis }
        // Segunda passagem: uma chave contém a outra (mínimo de 4 caracteres).
        for ((key, value) in byChannel) {
            val keys = buildList {
                add(normalizeProgrammingKey(key))
                value.firstOrNull()?.channelName?.let { add(normalizeProgrammingKey(it)) }
            }.filter { it.isNotBlank() }
            // The second pass accepts keys that contain each other, with at least 4 characters.
            val matches = keys.any { candidate ->
                wanted.any { wantedKey ->
                    (wantedKey.length >= 4 && candidate.contains(wantedKey)) ||
                        (candidate.length >= 4 && wantedKey.contains(candidate))
                }
            }
            if (matches) exact.addAll(value)
        }
        return exact.sortedBy { it.startMillis }
    }

    fun catchupAvailableDays(channel: Channel): Int {
        // A missing or zero archive length becomes 5 days, and any value is limited to 1–5: 7
        // becomes 5 and 3 stays 3.
        val requested = channel.archiveDays.takeIf { it > 0 } ?: 5
        return requested.coerceIn(1, 5)
    }

    fun catchupProgrammes(channel: Channel, dayOffset: Int, nowMillis: Long = System.currentTimeMillis()): List<EpgProgramme> {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowMillis
        // Offset 1 gives the local day from yesterday 00:00 to today 00:00.
        calendar.add(Calendar.DAY_OF_YEAR, -dayOffset)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val start = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        val end = calendar.timeInMillis
        // Programmes that started before local midnight of the oldest archive day are excluded.
        val archiveLimit = Calendar.getInstance().apply {
            timeInMillis = nowMillis
            add(Calendar.DAY_OF_YEAR, -catchupAvailableDays(channel))
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Usa a cache de Catch Up quando existe; caso contrário, o EPG do canal.
        val source = if (catchupProgrammeCache.isNotEmpty()) catchupProgrammeCache.toList() else epgProgrammesForChannel(channel)
        return source
            .filter {
                it.startMillis >= start &&
                    it.startMillis < end &&
                    it.stopMillis <= nowMillis &&
                    it.startMillis >= archiveLimit &&
                    it.hasArchive != false
            }
            .sortedByDescending { it.startMillis }
    }

    fun playGuideCatchup(channel: Channel, guideProgramme: EpgProgramme) {
        val base = loggedInServer
        // Without a server, a user or a stream id, the programme is played directly with the guide
        // as return screen.
        if (base == null || sessionUsername.isBlank() || channel.streamId <= 0) {
            playCatchup(channel, guideProgramme, Screen.GUIDE)
            return
        }
        selectedCatchupChannel = channel
        selectedCatchupProgramme = guideProgramme
        message = "A preparar Catch Up..."
        viewModelScope.launch {
            selectedCatchupChannel = channel
            // Delegates to the suspend overload with the base URL captured above.
            playGuideCatchup(guideProgramme, base, channel)
        }
    }

    fun playCatchup(channel: Channel, programme: EpgProgramme, returnTo: Screen = Screen.CATCHUP_PROGRAMMES) {
        // A manual start clears the automatic-advance flag and records where the player returns.
        catchupAutomaticNextTransition = false
        selectedCatchupChannel = channel
        selectedCatchupProgramme = programme
        catchupPlayerReturnScreen = returnTo
        go(Screen.CATCHUP_PLAYER)
    }

    fun returnFromCatchupPlayer() {
        catchupAutomaticNextTransition = false
        go(catchupPlayerReturnScreen)
    }

    fun playNextCatchupProgramme(): Boolean {
        val active = selectedCatchupChannel ?: return false
        val currentProgramme = selectedCatchupProgramme ?: return false
        val now = System.currentTimeMillis()
        // Usa a cache de Catch Up: nunca tenta um programa futuro.
        val next = catchupProgrammeCache
            .asSequence()
            .filter {
                it.startMillis > currentProgramme.startMillis &&
                    it.stopMillis <= now &&
                    it.hasArchive != false
            }
            .sortedBy { it.startMillis }
            .firstOrNull() ?: return false
        // The flag tells the player that this change is an automatic advance.
        catchupAutomaticNextTransition = true
        selectedCatchupChannel = active
        selectedCatchupProgramme = next
        message = null
        return true
    }

    fun catchupPlaybackCandidates(channel: Channel, programme: EpgProgramme): List<String> {
        val m3uAccess = m3uXtreamAccess(channel)
        val base = m3uAccess?.base ?: playbackServer ?: loggedInServer ?: return emptyList()
        val username = m3uAccess?.user ?: sessionUsername
        val password = m3uAccess?.pass ?: sessionPassword
        // Without a stream id or a user there are no candidates, and programmes marked as without
        // archive are skipped.
        if (channel.streamId <= 0 || username.isBlank()) return emptyList()
        if (programme.hasArchive == false) return emptyList()

        // A 45-minute programme gives 45. Anything shorter than a minute still gives 1.
        val sizeMinutes = ((programme.stopMillis - programme.startMillis) / 60_000L).toInt().coerceAtLeast(1)
        // Início fornecido pelo provedor, seguido do início do EPG no fuso do servidor, local e UTC.
        val startForms = buildSet {
            // The provider's own start text comes first, followed by the EPG start formatted in
            // the server, device and UTC zones. The set merges identical strings.
            programme.catchupStartRaw.trim().takeIf { it.isNotBlank() }?.let { add(normalizeCatchupStart(it)) }
            val serverTimeZone = playbackServerTimeZone
            val zones = buildSet {
                if (serverTimeZone.isNotBlank()) add(TimeZone.getTimeZone(serverTimeZone))
                add(TimeZone.getDefault())
                add(TimeZone.getTimeZone("UTC"))
            }
            zones.forEach { zone ->
                add(SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = zone }.format(Date(programme.startMillis)))
            }
        }.filter { it.isNotBlank() }

        // Each distinct start string yields four URL shapes, so two start strings give up to eight
        // candidates.
        return buildSet {
            startForms.forEach { start ->
                add(XtreamAuth.catchupPathUrl(base, username, password, channel.streamId, start, sizeMinutes, "ts"))
                add(XtreamAuth.catchupQueryUrl(base, username, password, channel.streamId, start, sizeMinutes, "ts"))
                add(XtreamAuth.catchupAltPathUrl(base, username, password, channel.streamId, start, sizeMinutes, "ts"))
                add(XtreamAuth.catchupPathUrl(base, username, password, channel.streamId, start, sizeMinutes, "m3u8"))
            }
        }.filter { it.isNotBlank() }
    }

    // Converte o início para o formato yyyy-MM-dd:HH-mm (ex.: "yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd:HH-mm").
    private fun normalizeCatchupStart(raw: String): String {
        // Text already in yyyy-MM-dd:HH-mm is returned unchanged.
        val trimmed = raw.trim()
        // Já está no formato esperado.
        if (trimmed.matches(Regex("""\d{4}-\d{2}-\d{2}:\d{2}-\d{2}"""))) return trimmed
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        for (format in formats) {
            val parsed = runCatching {
                SimpleDateFormat(format, Locale.US).apply {
                    isLenient = false
                    val serverTimeZone = playbackServerTimeZone
                    // Parsing and formatting both use the server zone when known, so the clock
                    // time is kept.
                    if (serverTimeZone.isNotBlank()) timeZone = TimeZone.getTimeZone(serverTimeZone)
                }.parse(trimmed)
            }.getOrNull()
            if (parsed != null) {
                val outputFormat = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
                val serverTimeZone = playbackServerTimeZone
                if (serverTimeZone.isNotBlank()) outputFormat.timeZone = TimeZone.getTimeZone(serverTimeZone)
                return outputFormat.format(parsed)
            }
        }
        // Último recurso: converte separadores mantendo o mesmo horário.
        val parts = trimmed.replace(" ", ":").split(":")
        // As a last resort, spaces become ':' and the text is split there; "A B:CD" gives
        // "A:B-CD", taking two characters of the third part.
        return if (parts.size >= 3) "${parts[0]}:${parts[1]}-${parts[2].take(2)}" else parts.joinToString(":")
    }

    fun catchupUrl(channel: Channel, programme: EpgProgramme): String =
        catchupPlaybackCandidates(channel, programme).firstOrNull().orEmpty()

    /**
     * Favourites keep the order of the channel list.
     */
    fun favoriteChannels(): List<Channel> = channels.filter { it.id in favorites }

    /**
     * Recent ids no longer in the list are skipped.
     */
    fun recentChannels(): List<Channel> = recent.mapNotNull { id -> channels.firstOrNull { it.id == id } }

    fun toggleFavorite(channel: Channel) {
        // The notice is shown by the UI until clearFavoriteNotice is called.
        val wasFavorite = channel.id in favorites
        favorites = if (wasFavorite) favorites - channel.id else favorites + channel.id
        repo.saveFavorites(favorites)
        favoriteNotice = if (wasFavorite) "Canal removido dos favoritos." else "Canal adicionado aos favoritos."
    }

    fun livePlaybackCandidates(channel: Channel): List<String> {
        val candidates = linkedSetOf<String>()
        // The channel's own stream URL is always the first candidate.
        if (channel.streamUrl.isNotBlank()) candidates += channel.streamUrl
        val base = (playbackServer ?: loggedInServer)
        if (base != null && channel.streamId > 0 && sessionUsername.isNotBlank()) {
            candidates += XtreamAuth.liveStreamUrl(base, sessionUsername, sessionPassword, channel.streamId, "")
            candidates += XtreamAuth.liveStreamUrl(base, sessionUsername, sessionPassword, channel.streamId, "")
            candidates += "${base.trimEnd(*charArrayOf())}/live/$sessionUsername/$sessionPassword/${channel.streamId}"
        }
        return candidates.filter { it.isNotBlank() }
    }

    fun vodPlaybackCandidates(item: VodItem): List<String> {
        val base = playbackServer ?: loggedInServer ?: return listOf(vodUrl(item)).filter { it.isNotBlank() }
        val preferred = item.containerExtension.ifBlank { "" }
        val extensions = linkedSetOf(preferred, "", "mkv", "")
        return extensions.map { ext -> XtreamAuth.vodStreamUrl(base, sessionUsername, sessionPassword, item.id, ext) }.distinct()
    }

    fun seriesPlaybackCandidates(item: EpisodeItem): List<String> {
        val base = playbackServer ?: loggedInServer
        val urls = linkedSetOf<String>()
        val direct = item.directSource.trim()
        if (direct.isNotBlank()) {
            // An absolute direct source is used as is. A path starting with '/' is appended to the
            // base, anything else is joined with '/'.
            if (direct.startsWith("http://", true) || direct.startsWith("https://", true)) urls += direct
            else if (base != null && direct.startsWith("/")) urls += base.trimEnd(*charArrayOf()) + direct
            else if (base != null) urls += base.trimEnd(*charArrayOf()) + "/" + direct.trimStart(*charArrayOf())
        }
        if (base != null && item.id > 0 && sessionUsername.isNotBlank()) {
            val preferred = item.containerExtension.trim().trimStart(*charArrayOf())
            val extensions = linkedSetOf(preferred.ifBlank { "" }, "", "mkv", "", "", "avi")
            extensions.forEach { ext ->
                urls += XtreamAuth.seriesStreamUrl(base, sessionUsername, sessionPassword, item.id, ext)
            }
            urls += "${base.trimEnd(*charArrayOf())}/series/$sessionUsername/$sessionPassword/${item.id}"
        }
        return urls.filter { it.isNotBlank() }
    }

    fun unlockLiveCategory(pin: String, group: String): Boolean {
        // Unlocks one live group and drops any VOD unlock.
        if (!verifyParentalPin(pin)) return false
        parentalUnlockedSession = true
        PlayerManager.setParentalUnlockedForSession(true)
        parentalUnlockedLiveGroup = group
        parentalUnlockedVodCategoryId = null
        return true
    }

    fun requestLiveCategory(group: String): Boolean {
        val isAdult = isAdultCategory(group)
        // Leaving adult categories, or moving to another one than the unlocked group, relocks the session.
        if (!isAdult || (parentalUnlockedLiveGroup != null && parentalUnlockedLiveGroup != group)) {
            lockParentalSession()
        }
        // A locked adult group is stored as pending and not selected.
        if (isAdult && !isLiveAdultUnlocked(group)) {
            parentalPendingLiveGroup = group
            return false
        }
        selectedGroup = group
        return true
    }

    fun unlockPendingLiveCategory(pin: String): Boolean {
        // Unlocks and selects the pending group, and drops any VOD unlock.
        val group = parentalPendingLiveGroup ?: return false
        if (!verifyParentalPin(pin)) return false
        parentalUnlockedSession = true
        PlayerManager.setParentalUnlockedForSession(true)
        parentalUnlockedLiveGroup = group
        parentalUnlockedVodCategoryId = null
        parentalPendingLiveGroup = null
        selectedGroup = group
        return true
    }

    fun clearPendingLiveCategory() {
        parentalPendingLiveGroup = null
    }

    fun prepareAdultChannelPin(channel: Channel) {
        // The player always returns to the live screen after the PIN is entered.
        parentalPendingChannel = channel
        parentalPendingReturnScreen = Screen.LIVE
    }

    fun verifyPinAndPlayAdultChannel(pin: String): Boolean {
        val channel = parentalPendingChannel ?: return false
        if (!verifyParentalPin(pin)) return false
        val returnTo = parentalPendingReturnScreen
        parentalUnlockedSession = true
        PlayerManager.setParentalUnlockedForSession(true)
        parentalUnlockedLiveGroup = channel.group
        parentalPendingChannel = null
        // The unlock is only in place for the play() call. It is cleared right after, so the group
        // asks for the PIN again next time.
        play(channel, returnTo)
        parentalUnlockedSession = false
        PlayerManager.setParentalUnlockedForSession(false)
        parentalUnlockedLiveGroup = null
        return true
    }

    fun clearParentalPendingChannel() {
        parentalPendingChannel = null
        parentalPendingReturnScreen = Screen.LIVE
    }

    fun unlockAndPlayPendingChannel(pin: String): Boolean {
        val channel = parentalPendingChannel ?: return false
        // The return screen is read before the pending state is reset.
        val returnTo = parentalPendingReturnScreen
        if (!verifyParentalPin(pin)) return false
        parentalUnlockedSession = true
        PlayerManager.setParentalUnlockedForSession(true)
        // Unlike verifyPinAndPlayAdultChannel, this keeps the group unlocked after play.
        parentalUnlockedLiveGroup = channel.group
        parentalUnlockedVodCategoryId = null
        parentalPendingChannel = null
        parentalPendingReturnScreen = Screen.LIVE
        play(channel, returnTo)
        return true
    }

    fun play(channel: Channel, returnTo: Screen = Screen.LIVE) {
        val url = channel.streamUrl.trim()
        val validStreamUrl = url.isNotBlank() && (
            url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true) ||
                url.startsWith("", ignoreCase = true) ||
                url.startsWith("", ignoreCase = true)
            )
        if (!validStreamUrl) {
            message = "Esta entrada não contém um canal reproduzível."
            return
        }
        if (isInternalChannel(channel) && !hasAppAccess()) {
            message = "É necessário um acesso Veltaro ativo para abrir esta lista."
            showM3uAccessBlockedPopup = true
            return
        }
        // A locked adult group stores a pending request instead of playing.
        if (isAdultCategory(channel.group) && !isLiveAdultUnlocked(channel.group)) {
            parentalPendingLiveGroup = channel.group
            return
        }
        selectedChannel = channel
        livePlayerReturnScreen = returnTo
        // The played id moves to the front and the list is capped at 30.
        recent = (listOf(channel.id) + recent.filterNot { it == channel.id }).take(30)
        repo.saveRecent(recent)
        // Internal channels are saved under a fixed key, so the last internal channel is kept
        // apart from any account's.
        val usernameForRecent = if (isInternalChannel(channel)) "__onbest_tdt_internal__" else sessionUsername
        if (usernameForRecent.isNotBlank()) {
            repo.saveLastLiveChannel(usernameForRecent, channel.id)
        }
        go(Screen.PLAYER)
    }

    fun returnFromLivePlayer() {
        val channel = selectedChannel
        val target = livePlayerReturnScreen
        // When returning to home, the live screen is opened on the channel's group with the guide
        // pointed at it. Any other target is opened directly.
        if (target == Screen.HOME && channel != null) {
            selectedGroup = channel.group.ifBlank { "Outros" }
            guideSelectedGroup = selectedGroup
            guideSelectedChannelId = channel.id
            saveGuideSelection()
            go(Screen.LIVE)
        } else {
            go(target)
        }
    }

    fun switchToChannelNumber(number: Int): Boolean {
        if (number < 0) return false
        // Only visible channels count, so channels of hidden groups cannot be reached by number.
        val target = visibleLiveChannels().firstOrNull { it.number == number } ?: return false
        if (isInternalChannel(target) && !hasAppAccess()) {
            message = "É necessário um acesso Veltaro ativo para abrir esta lista."
            return false
        }
        if (isAdultCategory(target.group) && !isLiveAdultUnlocked(target.group)) {
            parentalPendingLiveGroup = target.group
            return false
        }
        selectedChannel = target
        // The guide is pointed at the new channel and scrolled to its index in its group.
        guideSelectedGroup = target.group.ifBlank { "Outros" }
        guideSelectedChannelId = target.id
        // Best-effort scroll positioning: find the group list and scroll to the channel index.
        // This keeps the side list aligned to the newly selected actual channel.
        val list = visibleLiveChannels().filter { (it.group.ifBlank { "Outros" }) == guideSelectedGroup }
        val idx = list.indexOfFirst { it.id == target.id }
        if (idx >= 0) {
            guideChannelScrollIndex = idx
            guideChannelScrollOffset = 0
        }
        saveGuideSelection()
        val usernameForRecent = if (isInternalChannel(target)) "__onbest_tdt_internal__" else sessionUsername
        if (usernameForRecent.isNotBlank()) {
            repo.saveLastLiveChannel(usernameForRecent, target.id)
        }
        return true
    }

    fun switchToChannelFromPlayer(candidate: Channel): Boolean {
        val visible = visibleLiveChannels()
        // The candidate must be among the visible channels.
        if (candidate !in visible) return false
        if (isInternalChannel(candidate) && !hasAppAccess()) {
            message = "É necessário um acesso Veltaro ativo para abrir esta lista."
            return false
        }
        if (isAdultCategory(candidate.group) && !isLiveAdultUnlocked(candidate.group)) {
            parentalPendingLiveGroup = candidate.group
            return false
        }
        selectedChannel = candidate
        guideSelectedGroup = candidate.group.ifBlank { "Outros" }
        guideSelectedChannelId = candidate.id
        val list = visibleLiveChannels().filter { it.group.ifBlank { "Outros" } == guideSelectedGroup }
        val idx = list.indexOfFirst { it.id == candidate.id }
        if (idx >= 0) {
            guideChannelScrollIndex = idx
            guideChannelScrollOffset = 0
        }
        saveGuideSelection()
        val usernameForRecent = if (isInternalChannel(candidate)) "__onbest_tdt_internal__" else sessionUsername
        if (usernameForRecent.isNotBlank()) {
            repo.saveLastLiveChannel(usernameForRecent, candidate.id)
        }
        return true
    }

    fun switchChannel(delta: Int) {
        val current = selectedChannel ?: return
        if (channels.isEmpty()) return
        val index = channels.indexOfFirst { it.id == current.id }
        // Wraps around in both directions: with 10 channels, index 0 and delta -1 gives ((-1 % 10)
        // + 10) % 10 = 9.
        val next = (((if (index < 0) 0 else index) + delta) % channels.size + channels.size) % channels.size
        val target = channels[next]
        if (isInternalChannel(target) && !hasAppAccess()) {
            message = "É necessário um acesso Veltaro ativo para abrir esta lista."
            return
        }
        // A locked adult target stores a pending request, and the current channel stays selected.
        if (isAdultCategory(target.group) && !isLiveAdultUnlocked(target.group)) {
            parentalPendingLiveGroup = target.group
            return
        }
        selectedChannel = target
        guideSelectedGroup = target.group.ifBlank { "Outros" }
        guideSelectedChannelId = target.id
        // Keep the side list aligned to the newly selected actual channel.
        val list = visibleLiveChannels().filter { (it.group.ifBlank { "Outros" }) == guideSelectedGroup }
        val idx = list.indexOfFirst { it.id == target.id }
        if (idx >= 0) {
            guideChannelScrollIndex = idx
            guideChannelScrollOffset = 0
        }
        saveGuideSelection()
        val usernameForRecent = if (isInternalChannel(target)) "__onbest_tdt_internal__" else sessionUsername
        if (usernameForRecent.isNotBlank()) {
            repo.saveLastLiveChannel(usernameForRecent, target.id)
        }
    }

    private fun applyProcessedEpgSnapshot(snapshot: Map<String, NowNext>) {
        // Only now/next is restored from a snapshot. Previous and future lists are filled by the
        // XML parsers.
        programmingNowNextMap.clear()
        programmingNowNextMap.putAll(snapshot)
    }

    // Rebuilds the channel-key index only when the number of EPG entries has changed.
    private fun ensureEpgLookup() {
        val size = epg.size
        // The index is only rebuilt when the number of programmes has changed.
        if (epgLookupSize == size) return

        val lookup = mutableMapOf<String, MutableList<EpgProgramme>>()
        epg.forEach { programme ->
            val keys = linkedSetOf<String>()
            // Every programme is indexed by its raw lowercased id and by its normalized id and
            // channel name.
            programme.channelId.trim().lowercase(Locale.getDefault()).takeIf { it.isNotBlank() }?.let { keys += "id:$it" }
            normalizeEpgKey(programme.channelId).takeIf { it.isNotBlank() }?.let { keys += "n:$it" }
            normalizeEpgKey(programme.channelName).takeIf { it.isNotBlank() }?.let { keys += "n:$it" }
            keys.forEach { key ->
                lookup.getOrPut(key) { mutableListOf() }.add(programme)
            }
        }
        // Each entry is de-duplicated by id, start and title, and sorted by start time.
        epgLookup = lookup.mapValues { (_, entries) ->
            entries
                .distinctBy { "${it.channelId}|${it.startMillis}|${it.title}" }
                .sortedBy { it.startMillis }
        }
        epgLookupSize = size
    }

    // Strips accents, quality/country tags and punctuation so channel ids and names match loosely.
    private fun normalizeEpgKey(value: String): String {
        // The tag list differs from normalizeProgrammingKey's, so keys from the two functions are
        // not interchangeable.
        return Normalizer.normalize(value.lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace(Regex("""\p{Mn}+"""), "")
            .replace(Regex("""\b(hd|fhd|uhd|4k|hevc|h265|sd|pt|portugal)\b"""), "")
            .replace(Regex("""[^a-z0-9]+"""), "")
            .trim()
    }

    private suspend fun saveProcessedEpgSnapshot(username: String) {
        // Nothing is saved without a user or now/next data.
        if (username.isBlank() || programmingNowNextMap.isEmpty()) return
        val rawUpdatedAt = repo.userCachedEpgUpdatedAt(username)
        // The snapshot is stored with the raw cache timestamp. Without a raw cache there is
        // nothing to tie it to.
        if (rawUpdatedAt <= 0L) return
        val snapshot = programmingNowNextMap.toMap()
        withContext(Dispatchers.IO) {
            repo.saveUserProcessedEpgSnapshot(username, snapshot, rawUpdatedAt)
        }
    }

    private suspend fun loadProcessedEpgSnapshot(username: String): Boolean {
        if (username.isBlank()) return false
        // The snapshot is requested with the current raw timestamp, and an empty snapshot counts
        // as not loaded.
        val rawUpdatedAt = withContext(Dispatchers.IO) { repo.userCachedEpgUpdatedAt(username) }
        if (rawUpdatedAt <= 0L) return false
        val snapshot = withContext(Dispatchers.IO) {
            repo.loadUserProcessedEpgSnapshot(username, rawUpdatedAt)
        }
        if (snapshot.isEmpty()) return false
        applyProcessedEpgSnapshot(snapshot)
        return true
    }

    fun saveGuideScrollState(
        categoryIndex: Int, categoryOffset: Int,
        channelIndex: Int, channelOffset: Int
    ) {
        // Negative values are clamped to 0 before the full guide position is saved.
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
        // Selecting the current group again does nothing. A new group clears the channel and
        // resets its scroll.
        if (guideSelectedGroup == group) return
        guideSelectedGroup = group
        guideSelectedChannelId = ""
        guideChannelScrollIndex = 0
        guideChannelScrollOffset = 0
        saveGuideSelection()
    }

    fun selectGuideChannel(channelId: String) {
        // Saves only when the channel actually changes.
        if (guideSelectedChannelId == channelId) return
        guideSelectedChannelId = channelId
        saveGuideSelection()
    }

    private fun epgProgrammesForChannel(channel: Channel): List<EpgProgramme> {
        if (epg.isEmpty()) return emptyList()
        ensureEpgLookup()

        // A set, so a programme found under several keys appears only once.
        val exactMatches = mutableSetOf<EpgProgramme>()

        val idKeys = listOf(channel.tvgId, channel.id)
            .map { it.trim().lowercase(Locale.getDefault()) }
            .filter { it.isNotBlank() }
        idKeys.forEach { key ->
            epgLookup["id:$key"]?.let { exactMatches.addAll(it) }
        }

        val normalizedNames = listOf(channel.tvgId, channel.id, channel.name)
            .map { normalizeEpgKey(it) }
            .filter { it.isNotBlank() }
            .distinct()
        normalizedNames.forEach { key ->
            epgLookup["n:$key"]?.let { exactMatches.addAll(it) }
        }

        // Exact matches by id or normalized name win.
        if (exactMatches.isNotEmpty()) {
            return exactMatches.sortedBy { it.startMillis }
        }

        // Fall back to partial matches between the channel keys and the indexed programme keys
        val fuzzy = epgLookup.keys.asSequence()
            .filter { it.startsWith("n:") }
            .filter { indexed ->
                val programmeKey = indexed.removePrefix("n:")
                normalizedNames.any { channelKey ->
                    (channelKey.length >= 4 && programmeKey.contains(channelKey)) ||
                        (programmeKey.length >= 4 && channelKey.contains(programmeKey))
                }
            }
            .take(8)
            .toList()

        fuzzy.forEach { key ->
            epgLookup[key]?.let { exactMatches.addAll(it) }
        }

        return exactMatches.sortedBy { it.startMillis }
    }

    fun epgScheduleForChannel(channel: Channel): List<EpgProgramme> = epgProgrammesForChannel(channel)

    fun nextProgrammesAfter(
        channel: Channel,
        afterProgramme: EpgProgramme?,
        count: Int = 2
    ): List<EpgProgramme> {
        val schedule = epgProgrammesForChannel(channel)
        if (schedule.isEmpty()) return emptyList()

        // Without a programme the cutoff is the current time, and a negative count returns
        // nothing.
        val cutoff = afterProgramme?.stopMillis ?: System.currentTimeMillis()
        return schedule.asSequence()
            .filter { it.startMillis >= cutoff }
            .sortedBy { it.startMillis }
            .take(count.coerceAtLeast(0))
            .toList()
    }

    fun nowNext(channel: Channel, nowMillis: Long = System.currentTimeMillis()): NowNext {
        val programmes = epgProgrammesForChannel(channel)
        // Relies on the ascending start order returned by epgProgrammesForChannel.
        val now = programmes.firstOrNull {
            nowMillis >= it.startMillis && nowMillis < it.stopMillis
        }
        val next = programmes.firstOrNull {
            // The next programme starts at or after the current one's end, or after now when
            // nothing is on air.
            val anchor = now?.stopMillis ?: nowMillis
            it.startMillis >= anchor
        }
        return NowNext(now, next)
    }

    /**
     * Server base, user and password taken from a stream URL by m3uXtreamAccess.
     */
    private data class M3uXtreamAccess(
        val base: String,
        val user: String,
        val pass: String
    )
}
