package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.PlaylistConfig
import pt.tvplayer.android.data.Screen

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = LocalRepository(application)
    private val programmingNowNextMap = mutableStateMapOf<String, NowNext>()

    private var sessionUsername: String = ""
    private var sessionPassword: String = ""
    private val directXtreamNowNextMap = mutableStateMapOf<String, NowNext>()
    private val directXtreamFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val directXtreamWindowMap = mutableStateMapOf<Int, List<EpgProgramme>>()
    private val directXtreamEpgUpdatedAt = mutableStateMapOf<Int, Long>()
    private val directXtreamEpgLoading = mutableStateMapOf<Int, Boolean>()
    private val programmingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val programmingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    companion object

    /*
     * Checks the stored Xtream credentials, fetches the account and the
     * catalogue JSON in the background, then fills the lists and state of
     * the view model.
     */
    private fun openXtreamProfileAuthorized(profile: LocalRepository.M3uProfile) {
        setLoginLoading(true)
        setMessage("A carregar lista Xtream...")

        viewModelScope.launch {
        // Any failure below, including a rejected account, ends the block before the lists are
        // cleared, so the previously loaded lists and state stay as they were.
        val error = runCatching {
            val server = profile.xtreamServer.trim().trimEnd('/')
            val username = profile.xtreamUsername.trim()
            val password = profile.xtreamPassword

            // The password is used exactly as stored, while the server and username are trimmed.
            // error() throws, and the message is shown by the handler below.
            if (server.isBlank() || username.isBlank() || password.isBlank()) {
                error("Dados Xtream incompletos.")
            }

            val auth = withContext(Dispatchers.IO) { xtreamAuth(server, username, password) }

            if (!auth.ok) {
                error("Conta Xtream inválida ou inativa.")
            }

            // The six catalogue requests run one after another on IO. Each one starts only after
            // the previous one has returned.
            val liveCatsJson = withContext(Dispatchers.IO) {
                xtreamStr(auth, "get_live_categories", username, password)
            }

            val liveJson = withContext(Dispatchers.IO) {
                xtreamStr(auth, "get_live_streams", username, password)
            }

            val vodCatsJson = withContext(Dispatchers.IO) {
                xtreamStr(auth, "get_vod_categories", username, password)
            }

            val vodJson = withContext(Dispatchers.IO) {
                xtreamStr(auth, "get_vod_streams", username, password)
            }

            val seriesCatsJson = withContext(Dispatchers.IO) {
                xtreamStr(auth, "get_series_categories", username, password)
            }

            val seriesJson = withContext(Dispatchers.IO) {
                xtreamStr(auth, "get_series", username, password)
            }

            // Parsing starts only after every download has succeeded. Live streams need the parsed
            // categories, the auth result and the credentials.
            val liveCategories = withContext(Dispatchers.Default) { parseXtreamLiveCategories(liveCatsJson) }
            val parsedLive = withContext(Dispatchers.Default) { parseXtreamLiveStreams(liveJson, liveCategories, auth, username, password) }
            val parsedVod = withContext(Dispatchers.Default) { parseXtreamVod(vodJson) }
            val parsedVodCategories = withContext(Dispatchers.Default) { parseXtreamVodCategories(vodCatsJson) }
            val parsedSeries = withContext(Dispatchers.Default) { parseXtreamSeries(seriesJson) }
            val parsedSeriesCategories = withContext(Dispatchers.Default) { parseXtreamSeriesCategories(seriesCatsJson) }

            // Shown state is replaced only once all data is parsed, so the UI never shows a
            // half-loaded catalogue.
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

            // Guide caches belong to the previous account's channels and are cleared so that no
            // stale programme data appears.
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
            setLoggedInServer(auth.baseUrl)
            // If no separate stream address is given, playback uses the login address.
            setPlaybackServer(auth.streamBaseUrl.ifBlank { auth.baseUrl })
            setPlaybackServerTimeZone(auth.serverTimeZone)
            setActiveConnectionType("Xtream")
            setActiveConnectionName(profile.name.ifBlank { "Xtream" })
            // This reads the value set just above and uses baseUrl only if that value is null.
            setActiveConnectionServer(getPlaybackServer() ?: auth.baseUrl)
            setAccountExpiryTimestamp(auth.expiryTimestamp)
            setActiveM3uProfileUrl(profile.url)
            setActiveM3uHiddenGroups(repo.loadHiddenM3uGroups(profile.url))
            setConfig(PlaylistConfig(profile.name, profile.url, profile.epgUrl))
            setScreen(Screen.HOME)
            setMessage("${parsedLive.size} canais • ${parsedVod.size} filmes • ${parsedSeries.size} séries carregados.")
        }.exceptionOrNull()

        if (error != null) {
            setMessage("Erro ao carregar Xtream: ${error.message ?: "resposta inválida"}")
        }

        // The loading flag is reset on both success and failure.
        setLoginLoading(false)
        }
    }

}
