package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.network.OnBestRemoteMessage

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val INTERNAL_ONBEST_TV_GROUP = "__ONBEST_INTERNAL_TV__"
    }

    internal val repo = LocalRepository(application.applicationContext)

    private val remotePanelStatusState = mutableStateOf("NÃO VERIFICADO")
    private val remotePanelRegisteredState = mutableStateOf(false)
    private val remotePanelActiveState = mutableStateOf(false)
    private val remotePanelCheckCompletedState = mutableStateOf(false)
    private val remotePanelDiagnosticState = mutableStateOf("")
    private val remotePanelLastAutoCheckState = mutableStateOf("")
    private val remoteUnreadMessagesState = mutableStateOf<List<OnBestRemoteMessage>>(emptyList())
    private val remoteManagementEnabledState = mutableStateOf(false)
    private val remotePanelValidUntilState = mutableStateOf("")
    private val remotePanelPlaylistNameState = mutableStateOf("")
    /**
     * Each sync call takes a new number from this counter. A response is applied only if no later
     * sync has started, so an older, slower reply cannot overwrite a newer one.
     */
    private var remoteSyncGeneration = 0L
    private var m3uLoadGeneration = 0L

    var remotePanelStatus: String
        get() = remotePanelStatusState.value
        private set(value) { remotePanelStatusState.value = value }

    var remotePanelRegistered: Boolean
        get() = remotePanelRegisteredState.value
        private set(value) { remotePanelRegisteredState.value = value }

    var remotePanelActive: Boolean
        get() = remotePanelActiveState.value
        private set(value) { remotePanelActiveState.value = value }

    var remotePanelCheckCompleted: Boolean
        get() = remotePanelCheckCompletedState.value
        private set(value) { remotePanelCheckCompletedState.value = value }

    var remotePanelDiagnostic: String
        get() = remotePanelDiagnosticState.value
        private set(value) { remotePanelDiagnosticState.value = value }

    var remotePanelLastAutoCheck: String
        get() = remotePanelLastAutoCheckState.value
        private set(value) { remotePanelLastAutoCheckState.value = value }

    var remoteUnreadMessages: List<OnBestRemoteMessage>
        get() = remoteUnreadMessagesState.value
        private set(value) { remoteUnreadMessagesState.value = value }

    var remoteManagementEnabled: Boolean
        get() = remoteManagementEnabledState.value
        private set(value) { remoteManagementEnabledState.value = value }

    var remotePanelValidUntil: String
        get() = remotePanelValidUntilState.value
        private set(value) { remotePanelValidUntilState.value = value }

    val remoteServiceExpired: Boolean
        get() {
            // Só conta como expirado depois de uma verificação concluída com registo.
            if (!remotePanelRegistered || !remotePanelCheckCompleted) return false

            val raw = remotePanelValidUntil.trim()
            if (raw.isBlank()) return false

            // Only the first ten characters are parsed, so a value with a time suffix still
            // matches. Strict parsing rejects impossible dates. An unreadable value counts as not
            // expired.
            val parsed = listOf("yyyy-MM-dd", "dd/MM/yyyy").firstNotNullOfOrNull { pattern ->
                runCatching {
                    SimpleDateFormat(pattern, Locale.ROOT).apply {
                        isLenient = false
                    }.parse(raw.take(10))
                }.getOrNull()
            } ?: return false

            // The expiry date is inclusive. The service counts as expired only after 23:59:59.999
            // local time on that day.
            val expiryCalendar = Calendar.getInstance().apply {
                time = parsed
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }

            return System.currentTimeMillis() > expiryCalendar.timeInMillis
        }

    val remoteServiceDaysRemaining: Int?
        get() {
            // Returns null unless a completed check found the device registered and active, or if
            // the date cannot be parsed.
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
            // Both local dates are copied to UTC midnight, so every day is exactly 86,400,000 ms
            // and a daylight-saving day of 23 or 25 hours cannot shift the result.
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
            // For an expiry two days after today, 172,800,000 / 86,400,000 = 2. Today gives 0 and
            // past dates give negative values.
            return (diff / 86_400_000L).toInt()
        }

    val remoteServiceExpiryLabel: String
        get() {
            val raw = remotePanelValidUntil.trim().take(10)
            if (raw.isBlank()) return ""
            // An ISO value such as yyyy-MM-dd is shown as dd/MM/yyyy. Any other text is shown
            // unchanged.
            return if (raw.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
                "${raw.substring(8, 10)}/${raw.substring(5, 7)}/${raw.substring(0, 4)}"
            } else raw
        }

    var remotePlaylistName: String
        get() = remotePanelPlaylistNameState.value
        private set(value) { remotePanelPlaylistNameState.value = value }

    fun syncRemotePanel(automatic: Boolean = false) {
        // Increments before launching, so this call's number stays current until another sync
        // starts.
        val generation = ++remoteSyncGeneration

        // Não limpa a playlist local aqui. Só limpa se o servidor responder claramente
        // que o serviço deixou de estar ativo. Se o servidor/internet falhar, o utilizador
        // mantém os canais que já conseguiu carregar no aparelho.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    fetchRemoteConfig()
                }
            }.onSuccess { config ->
                if (generation != remoteSyncGeneration) return@onSuccess

                // Panel facts are recorded even when remote management is off. Only the playlist
                // handling below depends on that switch.
                remotePanelRegistered = config.registered
                remotePanelActive = config.active
                remotePanelCheckCompleted = true
                remotePanelDiagnostic = config.diagnostic
                remotePanelValidUntil = config.validUntil.trim()
                repo.saveRemotePanelValidUntil(remotePanelValidUntil)
                // Messages from an unregistered device are discarded.
                remoteUnreadMessages = if (config.registered) config.unreadMessages else emptyList()

                if (automatic) {
                    remotePanelLastAutoCheck = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        .format(Date())
                }

                // With management off, the status is set and the local playlist is left as it is.
                if (!remoteManagementEnabled) {
                    remotePanelStatus = "DESLIGADA"
                    return@onSuccess
                }

                if (config.registered && config.active && config.playlistUrl.isNotBlank()) {
                    // An empty playlist name falls back to a fixed label.
                    remotePlaylistName = config.playlistName.trim().ifBlank { "OnBest Remota" }
                }

                remotePanelStatus = when {
                    !config.registered -> "NÃO REGISTADO"
                    config.active -> "ATIVO"
                    else -> "SUSPENSO"
                }

                if (config.registered && config.active && config.playlistUrl.isNotBlank()) {
                    repo.syncRemoteM3uProfile(
                        name = config.playlistName,
                        url = config.playlistUrl,
                        epgUrl = config.epgUrl
                    )

                    // Profiles are reloaded after the sync so that the lookup sees the stored
                    // remote entry. URLs are compared trimmed and without case.
                    m3uProfiles = repo.loadM3uProfiles()
                    val remoteProfile = m3uProfiles.firstOrNull { profile ->
                        profile.url.equals(config.playlistUrl.trim(), ignoreCase = true)
                    }

                    // The profile is opened only when it differs from the active one, so repeated
                    // syncs do not reload the same playlist.
                    if (remoteProfile != null && !activeM3uProfileUrl.equals(remoteProfile.url, ignoreCase = true)) {
                        openM3uProfileAuthorized(remoteProfile)
                    }
                } else if (config.registered && !config.active) {
                    // Quando o painel confirma que o serviço não está ativo, a app
                    // tira a playlist remota e volta aos canais internos.
                    m3uLoadGeneration++
                    repo.clearRemoteM3uProfile()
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
                } else if (!config.registered) {
                    // Se o telemóvel já não está registado no painel, a playlist remota
                    // também deixa de estar disponível.
                    m3uLoadGeneration++
                    repo.clearRemoteM3uProfile()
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
                // On failure, the registration, active flag and expiry from the last successful
                // check are kept.
                remotePanelDiagnostic = "ERRO: ${error.javaClass.simpleName}: ${error.message ?: "sem detalhe"}"
            }
        }
    }

    fun markRemoteMessagesRead(messages: List<OnBestRemoteMessage>) {
        // An empty list starts no background work.
        if (messages.isEmpty()) return

        viewModelScope.launch {
            val readIds = withContext(Dispatchers.IO) {
                collectReadIds(messages)
            }

            // Only the ids that collectReadIds returns are removed. Messages whose marking did not
            // succeed stay unread.
            if (readIds.isNotEmpty()) {
                remoteUnreadMessages = remoteUnreadMessages.filterNot { message ->
                    readIds.contains(message.id)
                }
            }
        }
    }

}
