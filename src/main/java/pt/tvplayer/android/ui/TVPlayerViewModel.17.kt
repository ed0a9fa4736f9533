package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.M3uParser
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.network.TextLoader

class TVPlayerViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = LocalRepository(app)

    private val internalProgrammingNowNextMap = mutableStateMapOf<String, NowNext>()
    private val internalProgrammingPreviousMap = mutableStateMapOf<String, List<EpgProgramme>>()
    private val internalProgrammingFutureMap = mutableStateMapOf<String, List<EpgProgramme>>()

    companion object

    suspend fun loadInternalEpg() {
        // Without access, all three maps are emptied so no earlier programming stays visible.
        if (!hasAppAccess()) {
            internalProgrammingNowNextMap.clear()
            internalProgrammingPreviousMap.clear()
            internalProgrammingFutureMap.clear()
            return
        }

        val quickSnapshot = withContext(Dispatchers.IO) {
            repo.loadInternalProcessedEpgSnapshot()
        }
        // An empty snapshot leaves the current now/next entries in place instead of wiping them.
        if (quickSnapshot.isNotEmpty()) {
            internalProgrammingNowNextMap.clear()
            internalProgrammingNowNextMap.putAll(quickSnapshot)
        }

        val file = internalEpgCacheFile()
        // A failed download still lets an earlier cached file be applied.
        val loaded = runCatching {
            withContext(Dispatchers.IO) {
                TextLoader.downloadToFile(INTERNAL_EPG_URL, file)
            }
            file.exists() && file.length() > 0L
        }.getOrDefault(false)

        // Stops only when neither the download nor an earlier file left any content.
        if (!loaded && (!file.exists() || file.length() == 0L)) {
            return
        }

        runCatching {
            withContext(Dispatchers.Default) {
                applyInternalProgrammingXml(file)
            }
        }
    }

    private fun filterInternalM3u(text: String): List<Channel> {
        val list = mutableListOf<Channel>()
        for (channel in M3uParser.parse(text)) {
            // Channels whose group has no canonical form are skipped.
            val canonicalGroup = canonicalInternalGroup(channel.group) ?: continue
            list += channel.copy(
                id = "internal|${channel.id}",
                group = canonicalGroup
            )
        }
        // Keeps the first channel for each stream URL; later duplicates are dropped even when
        // their group or id differs.
        return list.distinctBy { it.streamUrl }
    }
}
