package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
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
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamAuth

class TVPlayerViewModel(app: Application, internal val repo: LocalRepository) : AndroidViewModel(app) {
    private lateinit var channels: SnapshotStateList<Channel>
    private lateinit var epg: SnapshotStateList<EpgProgramme>
    private lateinit var vodItems: SnapshotStateList<VodItem>
    private lateinit var vodCategories: SnapshotStateList<VodCategory>
    private lateinit var seriesItems: SnapshotStateList<SeriesItem>
    private lateinit var seriesCategories: SnapshotStateList<SeriesCategory>

    // Estado dos episódios
    private lateinit var episodes: SnapshotStateList<EpisodeItem>

    private lateinit var trackedSeriesIds: SnapshotStateList<Int>
    private lateinit var programmingNowNextMap: SnapshotStateMap<String, NowNext>
    private lateinit var directXtreamNowNextMap: SnapshotStateMap<String, NowNext>
    private lateinit var directXtreamFutureMap: SnapshotStateMap<String, List<EpgProgramme>>
    private lateinit var directXtreamWindowMap: SnapshotStateMap<Int, List<EpgProgramme>>
    private lateinit var directXtreamEpgUpdatedAt: SnapshotStateMap<Int, Long>
    private lateinit var directXtreamEpgLoading: SnapshotStateMap<Int, Boolean>
    private lateinit var programmingPreviousMap: SnapshotStateMap<String, List<EpgProgramme>>
    private lateinit var programmingFutureMap: SnapshotStateMap<String, List<EpgProgramme>>

    // ── PIN parental ───────────────────────────────────────────────────────────
    // Atualmente existe somente um PIN parental fixo: 5555.
    private val PARENTAL_FIXED_PIN = "5555"
    private fun parentalPinHash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(("NORDVALE_PARENTAL|" + pin.trim()).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private lateinit var activationErrorState: MutableState<String?>
    /**
     * Each public property reads and writes a Compose MutableState so the UI recomposes on change.
     * The backing lateinit must be assigned before the first read, or it throws
     * UninitializedPropertyAccessException.
     */
    var activationError: String?
        get() = activationErrorState.value
        private set(value) { activationErrorState.value = value }
    /**
     * The activation code is computed once, on first read, and then reused.
     */
    private lateinit var deviceActivationCodeLazy: Lazy<String>
    val deviceActivationCode: String
        get() = deviceActivationCodeLazy.value
    private lateinit var deviceActivationExpiryState: MutableState<String?>
    var deviceActivationExpiry: String?
        get() = deviceActivationExpiryState.value
        private set(value) { deviceActivationExpiryState.value = value }
    private lateinit var expiryWarningAcknowledgedState: MutableState<Boolean>
    var expiryWarningAcknowledged: Boolean
        get() = expiryWarningAcknowledgedState.value
        private set(value) { expiryWarningAcknowledgedState.value = value }
    private var parentalUnlockedLiveGroup: String? = null
    private var parentalUnlockedVodCategoryId: String? = null
    private lateinit var parentalUnlockedSessionState: MutableState<Boolean>
    var parentalUnlockedSession: Boolean
        get() = parentalUnlockedSessionState.value
        private set(value) { parentalUnlockedSessionState.value = value }

    /**
     * The fixed PIN always exists, so callers always go through the PIN prompt.
     */
    fun hasParentalPin(): Boolean = true

    // ── Marcadores de categorias +18 ───────────────────────────────────────────

    /**
     * Verifica se uma categoria/grupo é considerada +18.
     * Aceita termos curtos e marcadores 18+/+18/18 isolados, evitando false positive
     * com palavras que apenas contêm esses caracteres, como UK18.
     */
    fun isAdultCategory(group: String): Boolean {
        // NFD splits accented letters and the \p{Mn} pass drops the marks, so "Erótico" becomes
        // "EROTICO" and matches the plain list. Locale.ROOT keeps uppercasing the same on every
        // device locale.
        val normalized = Normalizer.normalize(group, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase(Locale.ROOT)
            .trim()
        // Each term needs a non-alphanumeric character or the string edge on both sides. "SEX"
        // matches "SEX TAPES" but not "SEXY" or "SUSSEX". Plural or inflected forms match only
        // when they are listed.
        val adultWordRegex = Regex(
            "(^|[^A-Z0-9])(" +
            "ADULT|ADULTO|ADULTOS|" +
            "XXX|" +
            "EROTIC|EROTICO|EROTICA|EROTICOS|EROTICAS|" +
            "PORN|PORNO|PORNOGRAFIA|PORNOGRAFICO|PORNOGRAFICA|" +
            "SEX" +
            ")([^A-Z0-9]|$)"
        )
        // The same boundary rule keeps "UK18" and "118" out, while "FILMES 18+", "+18" and a bare
        // "18" match.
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

    /**
     * All three fields are reset together, so isLiveAdultUnlocked and isVodAdultUnlocked both
     * return false until a new unlock.
     */
    fun lockParentalSession() {
        parentalUnlockedSession = false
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
        val allowedGroup = parentalUnlockedLiveGroup
        // This does nothing while no live group is unlocked, so an already locked session is not
        // reset again.
        if (allowedGroup != null && selectedGroup != allowedGroup) lockParentalSession()
    }

    /**
     * Bloqueia a sessão parental ao trocar para uma categoria ao vivo que não é +18
     * ou que não é a categoria destravada.
     */
    fun onLiveCategoryChanged(group: String) {
        val alreadyUnlocked = parentalUnlockedLiveGroup
        // The PIN is still needed only for an adult group when nothing is unlocked or this same
        // group is unlocked. Moving from one unlocked adult group to a different adult group
        // therefore locks the session and clears the pending group.
        val mustAskPin = isAdultCategory(group) && (alreadyUnlocked == null || alreadyUnlocked == group)
        if (!mustAskPin) { lockParentalSession(); parentalPendingLiveGroup = null }
    }

    fun onVodCategoryChanged(categoryId: String) {
        // These are two independent checks. Any switch away from the unlocked category locks, and
        // a non-adult target locks even when its id equals the unlocked one.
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

    // ── Login salvo ────────────────────────────────────────────────────────────
    private lateinit var savedUsernameState: MutableState<String?>
    var savedUsername: String? get() = savedUsernameState.value; private set(value) { savedUsernameState.value = value }
    private lateinit var savedPasswordState: MutableState<String?>
    var savedPassword: String? get() = savedPasswordState.value; private set(value) { savedPasswordState.value = value }
    private lateinit var savedRememberState: MutableState<Boolean>
    var savedRemember: Boolean
        get() = savedRememberState.value
        private set(value) { savedRememberState.value = value }

    private lateinit var loginProfilesState: MutableState<List<LocalRepository.LoginProfile>>
    var loginProfiles: List<LocalRepository.LoginProfile>
        get() = loginProfilesState.value
        private set(value) { loginProfilesState.value = value }

    private lateinit var selectedLoginUsernameState: MutableState<String?>
    var selectedLoginUsername: String?
        get() = selectedLoginUsernameState.value
        private set(value) { selectedLoginUsernameState.value = value }

    /**
     * An empty string means no active session. clearExpiredPrimarySession restores this value.
     */
    private var sessionUsername: String = ""
    private var sessionPassword: String = ""

    private lateinit var m3uProfilesState: MutableState<List<LocalRepository.M3uProfile>>
    var m3uProfiles: List<LocalRepository.M3uProfile>
        get() = m3uProfilesState.value
        private set(value) { m3uProfilesState.value = value }

    private lateinit var m3uPreviewCategoriesState: MutableState<List<String>>
    var m3uPreviewCategories: List<String>
        get() = m3uPreviewCategoriesState.value
        private set(value) { m3uPreviewCategoriesState.value = value }
    private lateinit var m3uPreviewLoadingState: MutableState<Boolean>
    var m3uPreviewLoading: Boolean
        get() = m3uPreviewLoadingState.value
        private set(value) { m3uPreviewLoadingState.value = value }
    private lateinit var m3uPreviewErrorState: MutableState<String?>
    var m3uPreviewError: String?
        get() = m3uPreviewErrorState.value
        private set(value) { m3uPreviewErrorState.value = value }
    private lateinit var xtreamPreviewLoadingState: MutableState<Boolean>
    var xtreamPreviewLoading: Boolean
        get() = xtreamPreviewLoadingState.value
        private set(value) { xtreamPreviewLoadingState.value = value }
    private lateinit var xtreamPreviewErrorState: MutableState<String?>
    var xtreamPreviewError: String?
        get() = xtreamPreviewErrorState.value
        private set(value) { xtreamPreviewErrorState.value = value }
    private lateinit var xtreamPreviewSuccessState: MutableState<Boolean>
    var xtreamPreviewSuccess: Boolean
        get() = xtreamPreviewSuccessState.value
        private set(value) { xtreamPreviewSuccessState.value = value }
    private lateinit var xtreamPreviewCategoriesState: MutableState<List<String>>
    var xtreamPreviewCategories: List<String>
        get() = xtreamPreviewCategoriesState.value
        private set(value) { xtreamPreviewCategoriesState.value = value }

    private lateinit var activeM3uProfileUrlState: MutableState<String?>
    var activeM3uProfileUrl: String?
        get() = activeM3uProfileUrlState.value
        private set(value) { activeM3uProfileUrlState.value = value }
    private lateinit var activeM3uHiddenGroupsState: MutableState<Set<String>>
    var activeM3uHiddenGroups: Set<String>
        get() = activeM3uHiddenGroupsState.value
        private set(value) { activeM3uHiddenGroupsState.value = value }
    private lateinit var activeConnectionTypeState: MutableState<String?>
    var activeConnectionType: String?
        get() = activeConnectionTypeState.value
        private set(value) { activeConnectionTypeState.value = value }
    private lateinit var activeConnectionNameState: MutableState<String?>
    var activeConnectionName: String?
        get() = activeConnectionNameState.value
        private set(value) { activeConnectionNameState.value = value }
    private lateinit var activeConnectionServerState: MutableState<String?>
    var activeConnectionServer: String?
        get() = activeConnectionServerState.value
        private set(value) { activeConnectionServerState.value = value }
    // Validade e autorização da conta principal.
    private var primaryOnBestExpiryTimestamp: Long? = null
    private var primaryOnBestAccessAuthorized: Boolean = false

    private var trackedSeriesLoaded = false
    private lateinit var globalEpgUrlState: MutableState<String?>
    var globalEpgUrl: String?
        get() = globalEpgUrlState.value
        private set(value) { globalEpgUrlState.value = value }
    private lateinit var globalEpgLoadingState: MutableState<Boolean>
    var globalEpgLoading: Boolean
        get() = globalEpgLoadingState.value
        private set(value) { globalEpgLoadingState.value = value }

    // ── Auth Xtream Codes ──────────────────────────────────────────────────────
    private fun isAuthResultActive(auth: AuthResult): Boolean {
        val exp = auth.expiryTimestamp
        // A null or non-positive expiry counts as no expiry, so the account stays active. Values
        // below 100_000_000_000 are taken as seconds and scaled to milliseconds, e.g.
        // 2_000_000_000 becomes 2_000_000_000_000 ms. Larger values are already milliseconds.
        return exp == null || exp <= 0L || System.currentTimeMillis() < (if (exp < 100_000_000_000L) exp * 1000L else exp)
    }

    /**
     * Every stored credential and both built URLs use the trimmed username and password, so
     * surrounding spaces typed at login never reach the server.
     */
    private fun applyAuthenticatedSession(auth: AuthResult, username: String, password: String) {
        loggedInServer       = auth.baseUrl
        repo.saveLastSuccessfulServer(auth.baseUrl)
        // A blank stream base falls back to the login base URL, so playbackServer is never blank
        // after this. activeConnectionServer below relies on that.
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
        // This records the validation time, expiry and server of this successful login.
        repo.savePrimaryValidationSnapshot(System.currentTimeMillis(), auth.expiryTimestamp, auth.baseUrl)
        // The acknowledgement is looked up for this exact expiry timestamp. A renewed account with
        // a new expiry can show the warning again.
        expiryWarningAcknowledged = repo.expiryWarningAcknowledged(auth.expiryTimestamp)
        sessionUsername      = username.trim()
        sessionPassword      = password.trim()
        selectedLoginUsername = sessionUsername
        savedUsername        = sessionUsername
        savedPassword        = sessionPassword
        savedRemember        = true
        // The M3U profile, its hidden groups and the selected group are cleared, so the new
        // session does not inherit filters from a previous playlist.
        activeM3uProfileUrl  = ""
        activeM3uHiddenGroups = emptySet()
        selectedGroup        = ""

        // A playlist URL sent by the server wins. Otherwise one is built from the base URL and the
        // session credentials. The EPG URL is always built.
        val playlistUrl = auth.playlistUrl.ifBlank {
            XtreamAuth.playlistUrl(auth.baseUrl, sessionUsername, sessionPassword)
        }
        val epgUrl = XtreamAuth.epgUrl(auth.baseUrl, sessionUsername, sessionPassword)
        // The config is persisted only after all session fields are set, so the saved config
        // matches the live state.
        config = PlaylistConfig("Nordvale", playlistUrl, epgUrl)
        repo.saveConfig(config)
        // Login bem-sucedido remove o bloqueio local de conta expirada.
        repo.clearLoginProfileExpired(sessionUsername)
    }

    fun isLoginProfileExpired(username: String): Boolean = repo.isLoginProfileExpired(username)

    /** Seleciona a conta expirada e mostra a mensagem de expiração. */
    fun showExpiredAccountMessage(username: String) {
        // The username is selected first so the expiry message refers to that account.
        selectedLoginUsername = username
        message = "Esta conta Nordvale está expirada. Renove o serviço ou escolha outra forma de acesso."
    }

    /**
     * Limpa a sessão da conta principal expirada: servidores, listas, programações e séries.
     */
    private fun clearExpiredPrimarySession() {
        // The authorisation flag, servers, credentials and expiry are reset before the content
        // lists, so nothing still reads the account as valid while the lists empty.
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
        trackedSeriesIds.clear()
        // Resetting this flag lets tracked series load again after the next login instead of
        // staying empty.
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
        // The match is a substring test on the lowercased status. "Account Expired" and "user
        // banned" count as inactive. The Portuguese phrase is listed with and without the accent.
        val normalized = status.lowercase(Locale.getDefault())
        return listOf("expired", "banned", "disabled", "inactive", "não autenticado", "nao autenticado", "invalid user", "invalid credentials", "auth failed").any { normalized.contains(it) }
    }
}
