package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.network.AuthResult
import pt.tvplayer.android.network.XtreamAuth

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    // Result of the last successful Xtream connection test, consumed by saveAdditionalXtream.
    private var xtreamPreviewAuth: AuthResult? = null
    internal val repo = LocalRepository(application)
    private val channels: SnapshotStateList<Channel> = mutableStateListOf()

    fun clearAppCache(onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    getApplication<Application>().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                }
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
        val hidden = repo.loadHiddenM3uGroups(profile.url).toMutableSet()
        if (visible) {
            hidden.remove(category)
        } else {
            hidden.add(category)
        }
        repo.saveHiddenM3uGroups(profile.url, hidden)
        if (activeM3uProfileUrl == profile.url) {
            activeM3uHiddenGroups = hidden.toSet()
            if (hidden.contains(selectedGroup)) {
                selectedGroup = ""
            }
        }
    }

    fun clearXtreamPreview() {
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
            val auth = withContext(Dispatchers.IO) { XtreamAuth.authenticate(base, user, pass) }
            if (!auth.ok) {
                xtreamPreviewLoading = false
                xtreamPreviewError = "" + auth.status
                return@launch
            }
            // A failure while loading categories still counts as a successful connection test.
            val categories = runCatching {
                val json = withContext(Dispatchers.IO) { XtreamAuth.liveCategoriesJson(auth, user, pass) }
                withContext(Dispatchers.Default) { XtreamAuth.parseCategoryNames(json) }
            }.getOrDefault(emptyList())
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
        repo.saveXtreamProfile(name.trim().ifBlank { "Xtream $user" }, playlist, epgUrl, auth.baseUrl, user, pass)
        repo.saveHiddenM3uGroups(playlist, hiddenCategories)
        m3uProfiles = repo.loadM3uProfiles()
        message = "Lista Xtream adicionada com sucesso."
        clearXtreamPreview()
        return true
    }
}
