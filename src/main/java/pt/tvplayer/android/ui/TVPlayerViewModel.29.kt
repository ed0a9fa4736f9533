package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.XtreamAuth

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = LocalRepository(application)
    private val channels = mutableStateListOf<Channel>()
    private var parentalUnlockedLiveGroup: String? = null
    private var parentalUnlockedVodCategoryId: String? = null
    var livePlayerReturnScreen by mutableStateOf(Screen.LIVE)
        private set
    private val programmingNowNextMap = mutableStateMapOf<String, NowNext>()

    private var sessionUsername = ""
    private var sessionPassword = ""

    fun livePlaybackCandidates(channel: Channel): List<String> {
        val candidates = linkedSetOf<String>()
        if (channel.streamUrl.isNotBlank()) candidates += channel.streamUrl
        val base = (playbackServer ?: loggedInServer)
        if (base != null && channel.streamId > 0 && sessionUsername.isNotBlank()) {
            candidates += XtreamAuth.liveStreamUrl(base, sessionUsername, sessionPassword, channel.streamId, "")
            candidates += XtreamAuth.liveStreamUrl(base, sessionUsername, sessionPassword, channel.streamId, "")
            candidates += "${base.trimEnd(*charArrayOf())}/live/$sessionUsername/$sessionPassword/${channel.streamId}"
        }
        return candidates.filter { it.isNotBlank() }
    }

    fun vodPlaybackCandidates(item: VodItem): List<String> {
        val base = playbackServer ?: loggedInServer ?: return listOf(vodUrl(item)).filter { it.isNotBlank() }
        val preferred = item.containerExtension.ifBlank { "" }
        val extensions = linkedSetOf(preferred, "", "mkv", "")
        return extensions.map { ext -> XtreamAuth.vodStreamUrl(base, sessionUsername, sessionPassword, item.id, ext) }.distinct()
    }

    fun seriesPlaybackCandidates(item: EpisodeItem): List<String> {
        val base = playbackServer ?: loggedInServer
        val urls = linkedSetOf<String>()
        val direct = item.directSource.trim()
        if (direct.isNotBlank()) {
            if (direct.startsWith("http://", true) || direct.startsWith("https://", true)) urls += direct
            else if (base != null && direct.startsWith("/")) urls += base.trimEnd(*charArrayOf()) + direct
            else if (base != null) urls += base.trimEnd(*charArrayOf()) + "/" + direct.trimStart(*charArrayOf())
        }
        if (base != null && item.id > 0 && sessionUsername.isNotBlank()) {
            val preferred = item.containerExtension.trim().trimStart(*charArrayOf())
            val extensions = linkedSetOf(preferred.ifBlank { "" }, "", "mkv", "", "", "avi")
            extensions.forEach { ext ->
                urls += XtreamAuth.seriesStreamUrl(base, sessionUsername, sessionPassword, item.id, ext)
            }
            urls += "${base.trimEnd(*charArrayOf())}/series/$sessionUsername/$sessionPassword/${item.id}"
        }
        return urls.filter { it.isNotBlank() }
    }

    fun unlockLiveCategory(pin: String, group: String): Boolean {
        if (!verifyParentalPin(pin)) return false
        parentalUnlockedSession = true
        parentalUnlockedLiveGroup = group
        parentalUnlockedVodCategoryId = null
        return true
    }

    fun requestLiveCategory(group: String): Boolean {
        val target = group
        val isAdult = isAdultCategory(target)
        // Leaving adult categories, or moving to another one than the unlocked group, relocks the session.
        if (!isAdult || (parentalUnlockedLiveGroup != null && parentalUnlockedLiveGroup != target)) {
            lockParentalSession()
        }
        if (isAdult && !isLiveAdultUnlocked(target)) {
            parentalPendingLiveGroup = target
            return false
        }
        selectedGroup = target
        return true
    }

    fun unlockPendingLiveCategory(pin: String): Boolean {
        val group = parentalPendingLiveGroup ?: return false
        if (!verifyParentalPin(pin)) return false
        parentalUnlockedSession = true
        parentalUnlockedLiveGroup = group
        parentalUnlockedVodCategoryId = null
        parentalPendingLiveGroup = null
        selectedGroup = group
        return true
    }

    fun clearPendingLiveCategory() {
        parentalPendingLiveGroup = null
    }

    fun prepareAdultChannelPin(channel: Channel) {
        parentalPendingChannel = channel
        parentalPendingReturnScreen = Screen.LIVE
    }

    fun verifyPinAndPlayAdultChannel(pin: String): Boolean {
        val channel = parentalPendingChannel ?: return false
        if (!verifyParentalPin(pin)) return false
        val returnTo = parentalPendingReturnScreen
        parentalUnlockedSession = true
        parentalUnlockedLiveGroup = channel.group
        parentalPendingChannel = null
        play(channel, returnTo)
        parentalUnlockedSession = false
        parentalUnlockedLiveGroup = null
        return true
    }

    fun clearParentalPendingChannel() {
        parentalPendingChannel = null
        parentalPendingReturnScreen = Screen.LIVE
    }

    fun unlockAndPlayPendingChannel(pin: String): Boolean {
        val channel = parentalPendingChannel ?: return false
        val returnTo = parentalPendingReturnScreen
        if (!verifyParentalPin(pin)) return false
        parentalUnlockedSession = true
        parentalUnlockedLiveGroup = channel.group
        parentalUnlockedVodCategoryId = null
        parentalPendingChannel = null
        parentalPendingReturnScreen = Screen.LIVE
        play(channel, returnTo)
        return true
    }

    fun play(channel: Channel, returnTo: Screen = Screen.LIVE) {
        val url = channel.streamUrl.trim()
        val validStreamUrl = url.isNotBlank() && (
            url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true) ||
                url.startsWith("", ignoreCase = true) ||
                url.startsWith("", ignoreCase = true)
            )
        if (!validStreamUrl) {
            message = "Esta entrada não contém um canal reproduzível."
            return
        }
        if (isInternalChannel(channel) && !hasAppAccess()) {
            message = "É necessário um acesso Veltaro ativo para abrir esta lista."
            showM3uAccessBlockedPopup = true
            return
        }
        if (isAdultCategory(channel.group) && !isLiveAdultUnlocked(channel.group)) {
            parentalPendingLiveGroup = channel.group
            return
        }
        selectedChannel = channel
        livePlayerReturnScreen = returnTo
        recent = (listOf(channel.id) + recent.filterNot { it == channel.id }).take(30)
        repo.saveRecent(recent)
        val usernameForRecent = if (isInternalChannel(channel)) "__onbest_tdt_internal__" else sessionUsername
        if (usernameForRecent.isNotBlank()) {
            repo.saveLastLiveChannel(usernameForRecent, channel.id)
        }
        go(Screen.PLAYER)
    }

    fun returnFromLivePlayer() {
        val channel = selectedChannel
        val target = livePlayerReturnScreen
        if (target == Screen.HOME && channel != null) {
            selectedGroup = channel.group.ifBlank { "Outros" }
            guideSelectedGroup = selectedGroup
            guideSelectedChannelId = channel.id
            saveGuideSelection()
            go(Screen.LIVE)
        } else {
            go(target)
        }
    }

    fun switchToChannelNumber(number: Int): Boolean {
        if (number < 0) return false
        val target = visibleLiveChannels().firstOrNull { it.number == number } ?: return false
        if (isInternalChannel(target) && !hasAppAccess()) {
            message = "É necessário um acesso Veltaro ativo para abrir esta lista."
            return false
        }
        if (isAdultCategory(target.group) && !isLiveAdultUnlocked(target.group)) {
            parentalPendingLiveGroup = target.group
            return false
        }
        selectedChannel = target
        guideSelectedGroup = target.group.ifBlank { "Outros" }
        guideSelectedChannelId = target.id
        // Best-effort scroll positioning: find the group list and scroll to the channel index.
        // This keeps the side list aligned to the newly selected actual channel.
        val list = visibleLiveChannels().filter { (it.group.ifBlank { "Outros" }) == guideSelectedGroup }
        val idx = list.indexOfFirst { it.id == target.id }
        if (idx >= 0) {
            guideChannelScrollIndex = idx
            guideChannelScrollOffset = 0
        }
        saveGuideSelection()
        val usernameForRecent = if (isInternalChannel(target)) "__onbest_tdt_internal__" else sessionUsername
        if (usernameForRecent.isNotBlank()) {
            repo.saveLastLiveChannel(usernameForRecent, target.id)
        }
        return true
    }

    fun switchToChannelFromPlayer(candidate: Channel): Boolean {
        val visible = visibleLiveChannels()
        if (candidate !in visible) return false
        if (isInternalChannel(candidate) && !hasAppAccess()) {
            message = "É necessário um acesso Veltaro ativo para abrir esta lista."
            return false
        }
        if (isAdultCategory(candidate.group) && !isLiveAdultUnlocked(candidate.group)) {
            parentalPendingLiveGroup = candidate.group
            return false
        }
        selectedChannel = candidate
        guideSelectedGroup = candidate.group.ifBlank { "Outros" }
        guideSelectedChannelId = candidate.id
        val list = visibleLiveChannels().filter { it.group.ifBlank { "Outros" } == guideSelectedGroup }
        val idx = list.indexOfFirst { it.id == candidate.id }
        if (idx >= 0) {
            guideChannelScrollIndex = idx
            guideChannelScrollOffset = 0
        }
        saveGuideSelection()
        val usernameForRecent = if (isInternalChannel(candidate)) "__onbest_tdt_internal__" else sessionUsername
        if (usernameForRecent.isNotBlank()) {
            repo.saveLastLiveChannel(usernameForRecent, candidate.id)
        }
        return true
    }

    fun switchChannel(delta: Int) {
        val current = selectedChannel ?: return
        if (channels.isEmpty()) return
        val index = channels.indexOfFirst { it.id == current.id }
        val next = (((if (index < 0) 0 else index) + delta) % channels.size + channels.size) % channels.size
        val target = channels[next]
        if (isInternalChannel(target) && !hasAppAccess()) {
            message = "É necessário um acesso Veltaro ativo para abrir esta lista."
            return
        }
        if (isAdultCategory(target.group) && !isLiveAdultUnlocked(target.group)) {
            parentalPendingLiveGroup = target.group
            return
        }
        selectedChannel = target
        guideSelectedGroup = target.group.ifBlank { "Outros" }
        guideSelectedChannelId = target.id
        // Keep the side list aligned to the newly selected actual channel.
        val list = visibleLiveChannels().filter { (it.group.ifBlank { "Outros" }) == guideSelectedGroup }
        val idx = list.indexOfFirst { it.id == target.id }
        if (idx >= 0) {
            guideChannelScrollIndex = idx
            guideChannelScrollOffset = 0
        }
        saveGuideSelection()
        val usernameForRecent = if (isInternalChannel(target)) "__onbest_tdt_internal__" else sessionUsername
        if (usernameForRecent.isNotBlank()) {
            repo.saveLastLiveChannel(usernameForRecent, target.id)
        }
    }

    private fun applyProcessedEpgSnapshot(snapshot: Map<String, NowNext>) {
        programmingNowNextMap.clear()
        programmingNowNextMap.putAll(snapshot)
    }

}
