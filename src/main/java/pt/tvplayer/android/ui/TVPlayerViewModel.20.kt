package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.Screen

class TVPlayerViewModel(application: Application, private val repo: LocalRepository) : AndroidViewModel(application) {
    companion object {
        private const val DIRECT_EPG_START_LIMIT = 24
        private const val DIRECT_EPG_VISIBLE_AHEAD_LIMIT = 12
    }

    private val channels = mutableStateListOf<Channel>()

    private var primaryOnBestAccessAuthorized = false
    private var primaryOnBestExpiryTimestamp: Long? = null
    private var startupAutoResumePending = false
    private var sessionUsername = ""
    private var sessionPassword = ""
    private var startupValidatedUsername = ""

    private val programmingNowNextMap = mutableStateMapOf<String, NowNext>()
    private val internalProgrammingNowNextMap = mutableStateMapOf<String, NowNext>()
    private val internalProgrammingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val internalProgrammingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    private val directXtreamNowNextMap = mutableStateMapOf<String, NowNext>()
    private val directXtreamFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val directXtreamWindowMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    private val directXtreamEpgUpdatedAt = mutableStateMapOf<Int, Long>()
    private val programmingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val programmingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()
    fun loadFromUrl() {
        loadInternalM3uOnly()
    }

    fun openAccessSelectionFromSettings() {
        setAccountsScreenOpenedFromHome(false)
        startupAutoResumePending = false
        startupValidatedUsername = ""

        // An active OnBest line keeps its authorization and notices across the return to login.
        val keepOnBest = hasActiveOnBestLine()
        if (!keepOnBest) {
            primaryOnBestAccessAuthorized = false
            primaryOnBestExpiryTimestamp = null
            setPrimaryServerTemporarilyUnavailable(false)
            setPrimaryMaintenanceNotice(null)
        }

        setLoggedInServer(null)
        setPlaybackServer(null)
        setAccountExpiryTimestamp(null)
        setExpiryWarningAcknowledged(false)
        sessionUsername = ""
        sessionPassword = ""
        setScreen( Screen.LOGIN)
        setMessage(null)
        setActivationError(null)
        setShowM3uAccessBlockedPopup(false)
    }

    fun logout() {
        setAccountsScreenOpenedFromHome(false)
        startupAutoResumePending = false
        startupValidatedUsername = ""
        primaryOnBestAccessAuthorized = false
        primaryOnBestExpiryTimestamp = null
        setShowM3uAccessBlockedPopup(false)
        setLoggedInServer(null)
        setPlaybackServer(null)
        programmingNowNextMap.clear()
        programmingPreviousMap.clear()
        programmingFutureMap.clear()
        internalProgrammingNowNextMap.clear()
        internalProgrammingPreviousMap.clear()
        internalProgrammingFutureMap.clear()
        // Não limpar o EPG Xtream guardado no aparelho.
        setAccountExpiryTimestamp(null)
        setExpiryWarningAcknowledged(false)
        sessionUsername = ""
        sessionPassword = ""
        // Only internal channels are dropped; M3U channels stay loaded after logout.
        val remainingM3uChannels = channels.filterNot { isInternalChannel(it) }
        channels.clear()
        channels.addAll(remainingM3uChannels)
        setMessage(null)
        setScreen( Screen.LOGIN)
    }

    fun shouldShowExpiryWarning(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // A valid device activation overrides the account expiry entirely.
        if (hasValidDeviceActivation()) return false
        val expiry = getAccountExpiryTimestamp() ?: return false
        if (expiry <= 0L) return false

        // Timestamps below 1e11 are in seconds
        val expiryMillis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        // A remaining time of zero or less is expired and gets no warning. That case belongs to
        // isServiceExpired.
        val remaining = expiryMillis - nowMillis
        // Warn within the last 15 days
        return remaining in 1L..1_296_000_000L
    }

    fun expiryWarningTitle(nowMillis: Long = System.currentTimeMillis()): String {
        val remaining = expiryRemainingMillis(nowMillis)
        return when {
            // A negative remaining time also falls under this branch.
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
                // Rounds up: 1.2 days left shows as 2. This branch only runs above one day, so it
                // always shows at least 2.
                val daysLeft = kotlin.math.ceil(remaining / 86_400_000.0).toInt()
                "Faltam $daysLeft dias para o seu serviço expirar. Data de expiração: ${accountExpiryText()}."
            }
        }
    }

    private fun expiryRemainingMillis(nowMillis: Long): Long? {
        val expiry = getAccountExpiryTimestamp() ?: return null
        if (expiry <= 0L) return null
        val expiryMillis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        return expiryMillis - nowMillis
    }

    fun isServiceExpired(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (hasValidDeviceActivation()) return false
        val expiry = getAccountExpiryTimestamp() ?: return false
        if (expiry <= 0L) return false
        val expiryMillis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        return nowMillis >= expiryMillis
    }

    fun acknowledgeExpiryWarning() {
        repo.acknowledgeExpiryWarning(getAccountExpiryTimestamp())
        setExpiryWarningAcknowledged(true)
    }

    fun accountExpiryText(): String {
        val expiry = getAccountExpiryTimestamp() ?: return "Sem expiração"
        if (expiry <= 0L) return "Sem expiração"
        val millis = if (expiry < 100_000_000_000L) expiry * 1000L else expiry
        return runCatching {
            // If formatting fails, the text falls back to "no expiry" instead of throwing.
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(millis))
        }.getOrDefault("Sem expiração")
    }

    private fun normalizeProgrammingKey(value: String): String {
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
        // Entries with the same start, stop and title are treated as one.
        val sorted = programmes
            .distinctBy { "${it.startMillis}|${it.stopMillis}|${it.title}" }
            .sortedBy { it.startMillis }
        // The stop time is exclusive, so a programme ending exactly at nowMillis is not current.
        // Next is then the first programme starting at or after the current one's stop, which
        // skips any overlapping entries.
        val current = sorted.firstOrNull { nowMillis in it.startMillis until it.stopMillis }
        val next = if (current != null) {
            sorted.firstOrNull { it.startMillis >= current.stopMillis }
        } else {
            sorted.firstOrNull { it.startMillis > nowMillis }
        }
        return NowNext(current, next)
    }

    private fun applyDirectEpgWindow(channel: Channel, programmes: List<EpgProgramme>) {
        // The window map is keyed by streamId, so channels without a positive streamId are never
        // stored.
        if (channel.streamId <= 0 || programmes.isEmpty()) return
        val window = programmes
            .distinctBy { "${it.startMillis}|${it.stopMillis}|${it.title}" }
            .sortedBy { it.startMillis }
            .take(DIRECT_EPG_START_LIMIT)
        directXtreamWindowMap[channel.streamId] = window
        val nowNext = nowNextFromWindow(window)
        // At most 12 programmes, all starting strictly after the current time and all taken from
        // within the 24-entry window.
        val future = window
            .filter { it.startMillis > System.currentTimeMillis() }
            .take(DIRECT_EPG_VISIBLE_AHEAD_LIMIT)
        // The same result is stored under every normalized key (tvgId, name, id), so a lookup by
        // any of them finds it.
        directEpgKeys(channel).forEach { key ->
            directXtreamNowNextMap[key] = nowNext
            directXtreamFutureMap[key] = future
        }
    }

    private fun loadSavedDirectEpgWindow(channel: Channel): Boolean {
        // Saved windows are per user and streamId, so nothing loads before a session username
        // exists.
        if (sessionUsername.isBlank() || channel.streamId <= 0) return false
        val saved = repo.loadDirectEpgWindow(sessionUsername, channel.streamId)
        if (saved.isEmpty()) return false
        applyDirectEpgWindow(channel, saved)
        val updatedAt = repo.directEpgWindowUpdatedAt(sessionUsername, channel.streamId)
        // A non-positive timestamp is not stored, which leaves any earlier value in place.
        if (updatedAt > 0L) directXtreamEpgUpdatedAt[channel.streamId] = updatedAt
        return true
    }

}
