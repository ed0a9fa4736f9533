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
import pt.tvplayer.android.BuildConfig
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.AuthResult

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = LocalRepository(application)
    val vodItems: SnapshotStateList<VodItem> = mutableStateListOf()
    val seriesItems: SnapshotStateList<SeriesItem> = mutableStateListOf()
    private var sessionUsername: String = ""
    private var sessionPassword: String = ""
    private var startupAutoResumePending = false
    private val internalProgrammingNowNextMap: SnapshotStateMap<String, NowNext> = mutableStateMapOf()
    private val internalProgrammingPreviousMap: SnapshotStateMap<String, List<EpgProgramme>> = mutableStateMapOf()
    private val internalProgrammingFutureMap: SnapshotStateMap<String, List<EpgProgramme>> = mutableStateMapOf()
    private var startupValidatedUsername: String? = null

    companion object {
        /**
         * Entries are trimmed and blanks dropped, so "a, ,b" yields two servers. With no entries
         * the loop never runs and login fails with an empty status list.
         */
        private val SERVERS = BuildConfig.SERVERS.split(",").map { it.trim() }.filter { it.isNotEmpty() }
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
                val candidate = withContext(Dispatchers.IO) { authenticate(server, username, password) }
                statuses += "S${index + 1}: ${candidate.status}"
                if (candidate.ok) {
                    auth = candidate
                    break
                }
            }

            if (auth == null) {
                // One server reporting the account as inactive is enough to mark the saved profile
                // expired, whatever the other servers returned.
                if (statuses.any { isExplicitAccountInactive(it) }) {
                    repo.markLoginProfileExpired(username)
                    clearExpiredPrimarySession()
                    setScreen(Screen.LOGIN)
                    message = "Esta conta Exemplo está expirada ou inativa. Renove o serviço ou escolha outra forma de acesso."
                } else {
                    message = "Não foi possível autenticar. ${statuses.joinToString(" | ")}"
                }
                loginLoading = false
                return@launch
            }

            val authenticated = auth!!
            // A successful authentication can still describe an inactive account, which is handled
            // like an expired one.
            if (!isAuthResultActive(authenticated)) {
                repo.markLoginProfileExpired(username)
                clearExpiredPrimarySession()
                loginLoading = false
                setScreen(Screen.LOGIN)
                message = "Esta conta Exemplo está expirada. Renove o serviço ou escolha outra forma de acesso."
                return@launch
            }

            applyAuthenticatedSession(authenticated, username, password)
            // Data from any previous account is cleared before the new session's libraries load,
            // so lists from two accounts never mix.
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
            setShowM3uAccessBlockedPopup(false)

            repo.saveLoginProfile(sessionUsername, sessionPassword)
            setLoginProfiles(repo.loadLoginProfiles())
            setAccountsScreenOpenedFromHome(false)
            setScreen(Screen.HOME)
            loginLoading = false
            message = "Sessão iniciada. A carregar bibliotecas..."
            // Cached data is loaded first and the full libraries are then fetched.
            loadCachedDataInBackground()
            loadAllLibraries()
        }
    }

    fun openMovies() {
        setScreen(Screen.VOD)
        message = null
        // Movies are fetched only when the list is empty, so an empty server response causes a new
        // fetch on every open.
        if (vodItems.isEmpty()) {
            loadMovies()
        }
    }

    fun openSeriesLibrary() {
        setScreen(Screen.SERIES)
        message = null
        if (seriesItems.isEmpty()) {
            loadSeriesLibrary()
        }
    }

    fun loadMovies() {
        // Without a logged-in server or username this returns silently and leaves the loading flag
        // untouched.
        val server = loggedInServer ?: return
        if (sessionUsername.isBlank()) return
        vodLoading = true
        message = "A carregar filmes..."
        viewModelScope.launch {
            // Both fetches and parsing finish before either list is replaced, so any failure keeps
            // the previous categories and movies.
            runCatching {
                val categoriesJson = withContext(Dispatchers.IO) { fetchCatsJson(server, sessionUsername, sessionPassword) }
                val streamsJson = withContext(Dispatchers.IO) { fetchStreamsJson(server, sessionUsername, sessionPassword) }
                val categories = withContext(Dispatchers.Default) { buildCategories(categoriesJson) }
                val movies = withContext(Dispatchers.Default) { buildMovies(streamsJson) }
                vodCategories.clear(); vodCategories += categories
                vodItems.clear(); vodItems += movies
            }.onSuccess {
                message = if (vodItems.isEmpty()) "O servidor não devolveu filmes para este acesso." else "${vodItems.size} filmes carregados."
            }.onFailure {
                message = "Erro ao carregar filmes: ${it.message ?: "resposta inválida"}"
            }
            // Runs after both success and failure, so the loading flag is always reset.
            vodLoading = false
        }
    }

}
