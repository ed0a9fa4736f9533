package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.PlaylistConfig
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.XtreamAuth

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        /**
         * List order sets the failover order in openM3uProfile. The first entry is always tried
         * first.
         */
        private val SERVERS = listOf(
            "http://primary.example:80",
            "http://backup1.example:8080",
            "http://backup2.example:80",
            "http://backup3.example:80"
        )
    }

    private var primaryOnBestAccessAuthorized = false
    private var primaryOnBestExpiryTimestamp: Long? = null
    private val repo = LocalRepository(application)
    private val channels: SnapshotStateList<Channel> = mutableStateListOf()
    private val epg: SnapshotStateList<EpgProgramme> = mutableStateListOf()
    private val vodItems: SnapshotStateList<VodItem> = mutableStateListOf()
    private val vodCategories: SnapshotStateList<VodCategory> = mutableStateListOf()
    private val seriesItems: SnapshotStateList<SeriesItem> = mutableStateListOf()
    private val seriesCategories: SnapshotStateList<SeriesCategory> = mutableStateListOf()
    private val episodes: SnapshotStateList<EpisodeItem> = mutableStateListOf()
    private var sessionUsername = ""
    private var sessionPassword = ""
    private val programmingNowNextMap: SnapshotStateMap<String, NowNext> = mutableStateMapOf()
    private val internalProgrammingNowNextMap: SnapshotStateMap<String, NowNext> = mutableStateMapOf()
    private val internalProgrammingPreviousMap: SnapshotStateMap<String, List<EpgProgramme>> = mutableStateMapOf()
    private val internalProgrammingFutureMap: SnapshotStateMap<String, List<EpgProgramme>> = mutableStateMapOf()
    private val directXtreamNowNextMap: SnapshotStateMap<String, NowNext> = mutableStateMapOf()
    private val directXtreamFutureMap: SnapshotStateMap<String, List<EpgProgramme>> = mutableStateMapOf()
    private val directXtreamWindowMap: SnapshotStateMap<Int, List<EpgProgramme>> = mutableStateMapOf()
    private val directXtreamEpgUpdatedAt: SnapshotStateMap<Int, Long> = mutableStateMapOf()
    private val directXtreamEpgLoading: SnapshotStateMap<Int, Boolean> = mutableStateMapOf()
    private val programmingPreviousMap: SnapshotStateMap<String, List<EpgProgramme>> = mutableStateMapOf()
    private val programmingFutureMap: SnapshotStateMap<String, List<EpgProgramme>> = mutableStateMapOf()

    fun openM3uProfile(profile: LocalRepository.M3uProfile) {
        // When hasAppAccess() is true, OnBest validation is skipped completely.
        if (hasAppAccess()) {
            if (profile.sourceType.equals("XTREAM", ignoreCase = true)) openXtreamProfileAuthorized(profile) else openM3uProfileAuthorized(profile)
            return
        }

        // If the selected username is not among the profiles, the first saved profile is used
        // instead. It is null only when no profiles exist.
        val loginProfile = loginProfiles.firstOrNull { it.username.equals(selectedLoginUsername, ignoreCase = true) }
            ?: loginProfiles.firstOrNull()
        // Blank credentials show the blocked popup without any network call.
        if (loginProfile == null || loginProfile.username.isBlank() || loginProfile.password.isBlank()) {
            activationError = null
            showM3uAccessBlockedPopup = true
            return
        }

        loginLoading = true
        message = "A validar acesso OnBest..."

        viewModelScope.launch {
            val failedStatuses = mutableListOf<String>()
            // Servers are tried one at a time in list order, and the first ok and active result
            // ends the search. Servers after it are never contacted, so failedStatuses holds only
            // the servers tried before it.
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
                // One server reporting the account inactive is enough to block access, unless the
                // device activation check above passes.
                val explicitInactive = failedStatuses.any { isExplicitAccountInactive(it) }
                // Only a temporary failure when every server reported one.
                val temporaryFailure = failedStatuses.isNotEmpty() &&
                    failedStatuses.all { isLikelyTemporaryServerFailure(it) }
                // A valid device activation is checked first, so it opens the profile even when a
                // server reported the account as explicitly inactive.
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
            // Playback uses the login base URL when the server gives no separate stream URL.
            playbackServer = auth.streamBaseUrl.ifBlank { auth.baseUrl }
            playbackServerTimeZone = auth.serverTimeZone
            accountExpiryTimestamp = auth.expiryTimestamp
            primaryOnBestExpiryTimestamp = auth.expiryTimestamp
            primaryOnBestAccessAuthorized = true
            showM3uAccessBlockedPopup = false
            expiryWarningAcknowledged = repo.expiryWarningAcknowledged(auth.expiryTimestamp)
            // Credentials are trimmed before they are stored and used to build URLs, so the
            // session copy may differ from the stored profile by whitespace.
            sessionUsername = loginProfile.username.trim()
            sessionPassword = loginProfile.password.trim()
            selectedLoginUsername = sessionUsername
            savedUsername = sessionUsername
            savedPassword = sessionPassword
            savedRemember = true

            // If the server returned no playlist URL, one is built from the base URL and the
            // trimmed credentials. The EPG URL is always built this way.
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
        // An unknown username is ignored and leaves the current selection unchanged.
        val profile = loginProfiles.firstOrNull { it.username.equals(username, ignoreCase = true) } ?: return
        selectedLoginUsername = profile.username
        savedUsername = profile.username
        savedPassword = profile.password
        savedRemember = true
    }

    fun deleteLoginProfile(username: String) {
        val removedUsername = username.trim()
        // This must be worked out before the repository delete, because the selection is replaced
        // from the reloaded profiles below.
        val removingCurrentSession = removedUsername.isNotBlank() && (
            removedUsername.equals(sessionUsername, ignoreCase = true) ||
            removedUsername.equals(selectedLoginUsername, ignoreCase = true)
        )
        repo.deleteLoginProfile(removedUsername)
        repo.clearUserData(removedUsername)
        loginProfiles = repo.loadLoginProfiles()
        // The next profile becomes the selection. With none left, all fields are blanked and
        // savedRemember becomes false.
        val next = loginProfiles.firstOrNull()
        selectedLoginUsername = next?.username ?: ""
        savedUsername = next?.username ?: ""
        savedPassword = next?.password ?: ""
        savedRemember = next != null

        // Session state is reset only when the deleted user was the active or selected one.
        // Deleting any other profile leaves playback untouched.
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

            // Internal channels stay. Every other channel, all VOD and series data, and the guide
            // data below are dropped.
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

            // With a valid device activation, the internal playlist is reloaded. Without one, the
            // internal guide maps are cleared instead.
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
        // Blanks the form for a new entry but keeps savedRemember on.
        selectedLoginUsername = ""
        savedUsername = ""
        savedPassword = ""
        savedRemember = true
        message = null
    }

}
