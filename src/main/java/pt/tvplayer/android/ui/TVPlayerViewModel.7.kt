package pt.tvplayer.android.ui

import android.app.Application
import android.provider.Settings
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodItem

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private var primaryOnBestAccessAuthorized = false
    private var primaryOnBestExpiryTimestamp: Long? = null

    private val repo = LocalRepository(application)

    private val channels = mutableStateListOf<Channel>()
    private val epg = mutableStateListOf<EpgProgramme>()
    private val vodItems = mutableStateListOf<VodItem>()
    private val vodCategories = mutableStateListOf<VodCategory>()
    private val seriesItems = mutableStateListOf<SeriesItem>()
    private val seriesCategories = mutableStateListOf<SeriesCategory>()
    private val episodes = mutableStateListOf<EpisodeItem>()

    private var sessionUsername = ""
    private var sessionPassword = ""

    private val programmingNowNextMap = mutableStateMapOf<String, NowNext>()
    private val directXtreamNowNextMap = mutableStateMapOf<String, NowNext>()
    private val directXtreamFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val directXtreamWindowMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    private val directXtreamEpgUpdatedAt = mutableStateMapOf<Int, Long>()
    private val directXtreamEpgLoading = mutableStateMapOf<Int, Boolean>()

    private val programmingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val programmingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    private fun prepareEpgAfterValidatedStartup() {
        val username = sessionUsername
        val epgUrl = config.epgUrl.trim()

        if (username.isBlank() || epgUrl.isBlank()) return

        viewModelScope.launch {
            val snapshotLoaded = loadProcessedEpgSnapshot(username)

            if (snapshotLoaded && processedEpgSnapshotLooksCurrent()) {
                if (!isUserEpgCacheFresh(username)) {
                    refreshUserEpgInBackground(username, epgUrl)
                }
                return@launch
            }

            val cachedXml = withContext(Dispatchers.IO) {
                loadCachedXml(username)
            }

            if (cachedXml.isNotBlank()) {
                // Failures while parsing or saving the cached XML are ignored.
                runCatching {
                    withContext(Dispatchers.Default) {
                        parseCachedXml(cachedXml)
                    }
                    saveProcessedEpgSnapshot(username)
                }
            }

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
        accountsScreenOpenedFromHome = true
        screen = Screen.LOGIN
        message = null
    }

    fun returnFromAccountsScreen() {
        if (accountsScreenOpenedFromHome) {
            accountsScreenOpenedFromHome = false
            screen = Screen.HOME
            message = null
        }
    }

    // Derives a stable 8-digit device code ("XXXX-XXXX") from the Android id and package name.
    private fun buildDeviceActivationCode(): String {
        val app = getApplication<Application>()
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

        val source = "$androidId|${app.packageName}|ONBEST"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))

        val value = digest.take(8).fold(0L) { accumulator, byte ->
            ((accumulator * 257L) + (byte.toInt() and 255)) % 100_000_000L
        }

        return value.toString().padStart(8, '0').chunked(4).joinToString("-")
    }

    private fun activationSignature(deviceCode: String, activationKey: String): String {
        val digitsOnly = deviceCode.filter { it.isDigit() }
        val source = "ONBEST|$digitsOnly|$activationKey"
        val digest = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec("ACTIVATION_HMAC_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }.doFinal(source.toByteArray(Charsets.UTF_8))

        val value = digest.take(8).fold(0L) { accumulator, byte ->
            ((accumulator * 256L) + (byte.toInt() and 255)) % 100_000_000L
        }

        return value.toString().padStart(8, '0')
    }

    private fun parseActivationDateMillis(value: String): Long? {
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
        val storedDevice = repo.loadDeviceActivationCode().filter { it.isDigit() }
        val thisDevice = deviceActivationCode.filter { it.isDigit() }

        if (storedDevice.isBlank() || storedDevice != thisDevice) {
            return false
        }

        val storedExpiry = repo.loadDeviceActivationExpiry()

        if (storedExpiry == "LIFETIME") {
            return true
        }

        val activationLimit = parseActivationDateMillis(storedExpiry) ?: return false

        // The activation stays valid until the end of the expiry day.
        return System.currentTimeMillis() <= activationLimit + 24L * 60L * 60L * 1000L - 1L
    }

    fun deviceActivationStatusText(): String {
        if (!hasValidDeviceActivation()) {
            return "NÃO ATIVADO"
        }

        if (repo.loadDeviceActivationExpiry() == "LIFETIME") {
            return "ATIVADO"
        }

        val end = parseActivationDateMillis(repo.loadDeviceActivationExpiry())

        return if (end != null) {
            "ATIVADO ATÉ ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(end))}"
        } else {
            "ATIVADO"
        }
    }

    fun activateDevice(password: String): Boolean {
        activationError = null
        val normalized = password.replace(" ", "").replace("-", "")

        if (normalized.length != 8 || !normalized.all { it.isDigit() }) {
            activationError = "Contrassenha inválida. Introduza os 8 dígitos da ativação."
            return false
        }

        val lifetimeResponse = activationSignature(deviceActivationCode, "LIFETIME")

        if (lifetimeResponse != normalized) {
            activationError = "Contrassenha incorreta para este dispositivo."
            return false
        }

        repo.saveDeviceActivation(deviceActivationCode, "LIFETIME")
        deviceActivationExpiry = "LIFETIME"
        showM3uAccessBlockedPopup = false
        message = "Dispositivo ativado permanentemente."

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

}
