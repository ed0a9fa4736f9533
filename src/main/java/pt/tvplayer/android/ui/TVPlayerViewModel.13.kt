package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.LocalRepository

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = LocalRepository(application)
    val channels = mutableStateListOf<Channel>()

    companion object

    private fun loadCachedDataInBackground() {
        viewModelScope.launch {
            // runCatching swallows any read or parse failure here, so the EPG step below still
            // runs.
            runCatching {
                val cachedM3u = withContext(Dispatchers.IO) { repo.readM3u() }
                if (cachedM3u.isNotBlank()) {
                    val parsedChannels = withContext(Dispatchers.Default) { M3UParser.parse(cachedM3u) }
                    // The cache only fills an empty list; if channels were already loaded, the
                    // cached copy is dropped rather than merged.
                    if (channels.isEmpty() && parsedChannels.isNotEmpty()) {
                        channels.addAll(parsedChannels)
                    }
                }
            }

            // Com sessão iniciada num servidor, o EPG em cache não é carregado.
            if (loggedInServer != null) return@launch
            runCatching {
                val cachedXml = withContext(Dispatchers.IO) { repo.readCachedEpg() }
                if (cachedXml.isNotBlank()) {
                    val parsedEpg = withContext(Dispatchers.Default) { XmltvParser.parse(cachedXml) }
                    // Same rule as for channels: cached programmes never replace an EPG already in
                    // memory.
                    if (epg.isEmpty() && parsedEpg.isNotEmpty()) {
                        epg.addAll(parsedEpg)
                    }
                }
            }
        }
    }

    fun saveGlobalEpgUrl(url: String) {
        // Trimmed before saving, so a whitespace-only URL counts as removal and triggers no
        // download.
        globalEpgUrl = url.trim()
        repo.saveGlobalEpgUrl(globalEpgUrl)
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
                val xml = withContext(Dispatchers.IO) { repo.downloadEpg(url) }
                // Rejects non-XMLTV responses before parsing; the error quotes at most the first
                // 90 characters, with line breaks flattened to keep the message on one line.
                val looksLikeXmltv = xml.contains("<tv", ignoreCase = true) || xml.contains("<programme", ignoreCase = true)
                if (!looksLikeXmltv) {
                    val shortStart = xml.take(90).replace("\n", " ").replace("\r", " ")
                    throw IllegalStateException("A URL não devolveu XMLTV válido. Início da resposta: $shortStart")
                }
                val parsedEpg = withContext(Dispatchers.Default) { XmltvParser.parse(xml) }
                if (parsedEpg.isEmpty()) {
                    throw IllegalStateException("O ficheiro XMLTV foi descarregado, mas não contém programas reconhecidos.")
                }
                // The old EPG is replaced only after a non-empty parse, so any earlier failure
                // keeps it.
                epg.clear()
                epg.addAll(parsedEpg)
                repo.saveCachedEpg(xml)
            }.onSuccess {
                val matchedChannels = channels.count { epgProgrammesForChannel(it).isNotEmpty() }
                message = "${epg.size} programas EPG carregados • $matchedChannels de ${channels.size} canais associados."
            }.onFailure { error ->
                message = "Erro EPG: ${error.message ?: "resposta inválida"}"
            }
            // Reached after success or failure, because runCatching catches the exceptions thrown
            // above.
            globalEpgLoading = false
        }
    }

}
