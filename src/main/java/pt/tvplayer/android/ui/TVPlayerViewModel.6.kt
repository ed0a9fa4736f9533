package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.network.AuthResult

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val SERVERS = listOf("http://portal-a.example:80", "http://portal-b.example:80", "http://portal-c.example:8000", "http://portal-d.example:8080")
    }
    private var primaryOnBestAccessAuthorized: Boolean = false
    private var primaryOnBestExpiryTimestamp: Long? = null
    private var startupAutoResumePending: Boolean = false
    internal val repo = LocalRepository(application)
    private val PRIMARY_MAINTENANCE_GRACE_MS = 48L * 60L * 60L * 1000L
    var sessionUsername: String? = null
    private var startupValidatedUsername: String? = null
    private val programmingNowNextMap: SnapshotStateMap<String, NowNext> = mutableStateMapOf()
    fun clearPrimaryMaintenanceNotice() {
        setPrimaryMaintenanceNotice(null)
    }
    private fun startupValidateLastAccount() {
        val selectedUsername = getSelectedLoginUsername()
        // If no profile matches the selected name, ignoring case, the first stored profile is
        // used.
        val profile = getLoginProfiles().firstOrNull { candidate -> 
            candidate.username.equals(selectedUsername, ignoreCase = true) 
        } ?: getLoginProfiles().firstOrNull()
        // Incomplete credentials return before loading is shown and before any server is
        // contacted.
        if (profile == null || profile.username.isBlank() || profile.password.isBlank()) {
            return
        }

        setLoginLoading(true)
        setMessage("A validar conta OnBest...")

        viewModelScope.launch {
            val failedStatuses = mutableListOf<String>()
            var authenticated: AuthResult? = null
            var hasExplicitPortalResponse = false
            
            // First try the preferred server
            val preferredServer = repo.loadLastSuccessfulServer()
            if (preferredServer.isNotBlank()) {
                val result = withContext(Dispatchers.IO) { fetchPreferredServerResult(preferredServer, profile) }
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
                // more with fetchServerResult before the fixed servers; contains() keeps it from
                // appearing twice.
                if (preferredServer.isNotBlank()) add(preferredServer)
                SERVERS.forEach { server ->
                    if (!contains(server)) add(server)
                }
            }

            if (authenticated == null) {
                for (server in serversToTry) {
                    val result = withContext(Dispatchers.IO) { fetchServerResult(server, profile) }
                    if (result.ok && isAuthResultActive(result)) {
                        authenticated = result
                        break
                    }
                    // A reply that is ok but not active marks the account as explicitly inactive,
                    // even if every other server fails only temporarily.
                    if (result.ok && !isAuthResultActive(result)) {
                        hasExplicitPortalResponse = true
                    }
                    failedStatuses += result.status
                }
            }

            if (authenticated != null) {
                applyAuthenticatedSession(authenticated, profile.username, profile.password)
                startupValidatedUsername = sessionUsername
                startupAutoResumePending = false
                setScreen(Screen.HOME)
                setLoginLoading(false)
                setMessage("Conta validada. A preparar último canal...")
                prepareEpgAfterValidatedStartup()
                loadCachedDataInBackground()
                loadAllLibraries()
                return@launch
            }

            setLoginLoading(false)
            // This is reset before branching, and only enterMaintenanceGraceMode sets it back to
            // true.
            primaryOnBestAccessAuthorized = false
            startupAutoResumePending = false
            val explicitServerInactive = hasExplicitPortalResponse || failedStatuses.any { status ->
                isExplicitAccountInactive(status)
            }
            // The isNotEmpty check matters because all() on an empty list is true, so having no
            // failed attempts must not count as temporary.
            val failureIsTemporary = failedStatuses.isNotEmpty() && failedStatuses.all { status ->
                isLikelyTemporaryServerFailure(status)
            }

            // Explicit inactivity takes priority over device activation and maintenance grace.
            if (explicitServerInactive) {
                repo.markLoginProfileExpired(profile.username)
                clearExpiredPrimarySession()
                setScreen(Screen.LOGIN)
                setActivationError(null)
                setShowM3uAccessBlockedPopup(false)
                setMessage("Esta conta OnBest está expirada. Renove o serviço ou escolha outra forma de acesso.")
            } else if (hasValidDeviceActivation()) {
                setScreen(Screen.HOME)
                setMessage(null)
                setShowM3uAccessBlockedPopup(false)
                loadInternalM3uOnly()
            } else {
                // Grace requires every failure to be temporary and a recent validation whose
                // cached expiry has not passed.
                if (failureIsTemporary && canUseMaintenanceGrace()) {
                    enterMaintenanceGraceMode()
                    setMessage(null)
                } else if (failureIsTemporary) {
                    setScreen(Screen.LOGIN)
                    setShowM3uAccessBlockedPopup(false)
                    setMessage("Não foi possível contactar o servidor OnBest. Pode estar em manutenção. Tente novamente mais tarde.")
                } else {
                    setScreen(Screen.LOGIN)
                    setShowM3uAccessBlockedPopup(false)
                    setMessage("Não foi possível validar a conta OnBest. Verifique os dados ou tente novamente.")
                }
            }
        }
    }

    private fun isLikelyTemporaryServerFailure(status: String): Boolean {
        val statusLower = status.lowercase(Locale.getDefault())
        // Inactive statuses are excluded first, so an inactive message that also contains a word
        // like "connection" is never treated as temporary.
        if (isExplicitAccountInactive(status)) return false
        val temporaryMarkers = listOf(
            "timeout", "socket", "unknownhost", "connectexception", "connection", "network",
            "host", "http 500", "http 502", "http 503", "http 504", "eof", "reset",
            "refused", "temporarily", "m3u não aceite", "m3u nao aceite"
        )
        return temporaryMarkers.any { marker -> statusLower.contains(marker) }
    }

    private fun cachedPrimaryExpiryIsStillValid(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // With no stored expiry the cached session counts as still valid, so grace then depends
        // only on the validation time.
        val rawExpiry = repo.loadPrimaryLastExpiry() ?: return true
        // The stored expiry may be in seconds or in milliseconds.
        val expiryMillis = if (rawExpiry < 100000000000L) rawExpiry * 1000L else rawExpiry
        // Values below 100,000,000,000 are treated as seconds: 1,700,000,000 becomes
        // 1,700,000,000,000 ms, while a value already in milliseconds is left as is.
        return nowMillis < expiryMillis
    }

    private fun canUseMaintenanceGrace(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val savedValidation = repo.loadPrimaryLastValidatedAt()
        // Zero or negative means no validation was ever recorded, so grace is refused.
        if (savedValidation <= 0L) return false
        val elapsed = nowMillis - savedValidation
        // The window is 48 × 60 × 60 × 1000 = 172,800,000 ms, and an elapsed time exactly at the
        // limit is still allowed.
        if (elapsed > PRIMARY_MAINTENANCE_GRACE_MS) return false
        return cachedPrimaryExpiryIsStillValid(nowMillis)
    }

    private fun enterMaintenanceGraceMode() {
        primaryOnBestAccessAuthorized = true
        setPrimaryServerTemporarilyUnavailable(true)
        primaryOnBestExpiryTimestamp = repo.loadPrimaryLastExpiry()
        setAccountExpiryTimestamp(repo.loadPrimaryLastExpiry())
        val cachedServer = repo.loadPrimaryLastServer()
        // A blank cached server becomes null, and the logged-in server is then taken from that
        // same value.
        setPlaybackServer(cachedServer.ifBlank { null })
        setLoggedInServer(getPlaybackServer())
        setPrimaryMaintenanceNotice("Servidor OnBest temporariamente indisponível. A aplicação está em modo de tolerância por até 48 horas.")
        setShowM3uAccessBlockedPopup(false)
        setScreen(Screen.HOME)
        loadCachedDataInBackground()
    }

    private fun processedEpgSnapshotLooksCurrent(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (programmingNowNextMap.isEmpty()) return false
        val sampledNow = programmingNowNextMap.values.asSequence()
            .mapNotNull { entry -> entry.now }
            .take(25)
            .toList()
        // Without any current-programme entries the snapshot cannot be judged, so it is reported
        // as not current.
        if (sampledNow.isEmpty()) return false
        // At least 60% of the sampled programmes must be airing right now.
        val currentCount = sampledNow.count { programme -> nowMillis in programme.startMillis until programme.stopMillis }
        // Needs 60% of the sample, rounded down but at least one: 25 samples need 15, and a single
        // sample needs 1 rather than 0.
        return currentCount >= ((sampledNow.size * 0.6).toInt()).coerceAtLeast(1)
    }

}
