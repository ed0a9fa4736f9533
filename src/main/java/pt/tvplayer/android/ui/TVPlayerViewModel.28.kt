package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.data.XmlTvParser
import pt.tvplayer.android.network.XtreamAuth

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    internal val repo = LocalRepository(application)
    private val channels = mutableStateListOf<Channel>()
    private val catchupProgrammeCache = mutableStateListOf<EpgProgramme>()
    internal var sessionUsername = ""
    internal var sessionPassword = ""

    internal fun catchupProgrammesFromCachedXml(channel: Channel, xml: String): List<EpgProgramme> {
        // Window covers the archive plus two hours. Archive days are 1 to 5, so 3 days gives 74
        // hours and 5 days gives 122, the cap.
        val hours = (catchupAvailableDays(channel) * 24 + 2).coerceAtMost(122)
        val (_, byChannel) = XmlTvParser.parseGuideWindow(xml, hoursAhead = hours)
        // Blank keys are dropped so that an empty tvgId or id cannot match blank guide keys.
        val wanted = listOf(channel.tvgId, channel.id, channel.name)
            .map { normalizeProgrammingKey(it) }
            .filter { it.isNotBlank() }
            .distinct()
        val exact = linkedSetOf<EpgProgramme>()
        // Primeira passagem: chaves normalizadas iguais às do canal.
        for ((key, value) in byChannel) {
            // A guide entry matches on its map key or on the channel name of its first programme.
            val keys = buildList {
                add(normalizeProgrammingKey(key))
                value.firstOrNull()?.channelName?.let { add(normalizeProgrammingKey(it)) }
            }.filter { it.isNotBlank() }
            if (keys.any { it in wanted }) exact.addAll(value)
        }
        // Exact matches win outright, and the looser containment pass runs only when none were
        // found.
        if (exact.isNotEmpty()) return exact.sortedBy { it.startMillis }
        // Segunda passagem: uma chave contém a outra (mínimo de 4 caracteres).
        for ((key, value) in byChannel) {
            val keys = buildList {
                add(normalizeProgrammingKey(key))
                value.firstOrNull()?.channelName?.let { add(normalizeProgrammingKey(it)) }
            }.filter { it.isNotBlank() }
            // The key that is contained must be at least 4 characters long, so very short keys
            // cannot match many channels.
            val matches = keys.any { candidate ->
                wanted.any { wantedKey ->
                    (wantedKey.length >= 4 && candidate.contains(wantedKey)) ||
                        (candidate.length >= 4 && wantedKey.contains(candidate))
                }
            }
            if (matches) exact.addAll(value)
        }
        return exact.sortedBy { it.startMillis }
    }

    fun catchupAvailableDays(channel: Channel): Int {
        // A value of zero or below means 5 days, and any value is clamped to 1..5, so 7 becomes 5.
        val requested = channel.archiveDays.takeIf { it > 0 } ?: 5
        return requested.coerceIn(1, 5)
    }

    fun catchupProgrammes(channel: Channel, dayOffset: Int, nowMillis: Long = System.currentTimeMillis()): List<EpgProgramme> {
        val calendar = java.util.Calendar.getInstance()
        calendar.timeInMillis = nowMillis
        // Start is local midnight dayOffset days ago, and end is the next midnight. Adding a
        // calendar day keeps 23- or 25-hour days correct.
        calendar.add(java.util.Calendar.DAY_OF_YEAR, -dayOffset)
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
        calendar.set(java.util.Calendar.MINUTE, 0)
        calendar.set(java.util.Calendar.SECOND, 0)
        calendar.set(java.util.Calendar.MILLISECOND, 0)
        val start = calendar.timeInMillis
        calendar.add(java.util.Calendar.DAY_OF_YEAR, 1)
        val end = calendar.timeInMillis
        val archiveLimit = java.util.Calendar.getInstance().apply {
            timeInMillis = nowMillis
            add(java.util.Calendar.DAY_OF_YEAR, -catchupAvailableDays(channel))
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Usa a cache de Catch Up quando existe; caso contrário, o EPG do canal.
        val source = if (catchupProgrammeCache.isNotEmpty()) catchupProgrammeCache.toList() else epgProgrammesForChannel(channel)
        return source
            .filter {
                // Only finished programmes inside that day and the archive window are kept. A null
                // hasArchive counts as available.
                it.startMillis >= start &&
                    it.startMillis < end &&
                    it.stopMillis <= nowMillis &&
                    it.startMillis >= archiveLimit &&
                    it.hasArchive != false
            }
            .sortedByDescending { it.startMillis }
    }

    var catchupPlayerReturnScreen by mutableStateOf(Screen.CATCHUP_PROGRAMMES)
        internal set

    fun playGuideCatchup(channel: Channel, guideProgramme: EpgProgramme) {
        val base = loggedInServer
        // Without a server, user or stream id, this falls back to the plain catch-up path, which
        // still returns to the guide.
        if (base == null || sessionUsername.isBlank() || channel.streamId <= 0) {
            playCatchup(channel, guideProgramme, Screen.GUIDE)
            return
        }
        selectedCatchupChannel = channel
        selectedCatchupProgramme = guideProgramme
        message = "A preparar Catch Up..."
        viewModelScope.launch {
            selectedCatchupChannel = channel
            selectedCatchupProgramme = guideProgramme
            catchupPlayerReturnScreen = Screen.GUIDE
            message = null
            go(Screen.CATCHUP_PLAYER)
        }
    }

    fun playCatchup(channel: Channel, programme: EpgProgramme, returnTo: Screen = Screen.CATCHUP_PROGRAMMES) {
        // A manual pick clears the automatic-next flag.
        catchupAutomaticNextTransition = false
        selectedCatchupChannel = channel
        selectedCatchupProgramme = programme
        catchupPlayerReturnScreen = returnTo
        go(Screen.CATCHUP_PLAYER)
    }

    fun returnFromCatchupPlayer() {
        catchupAutomaticNextTransition = false
        go(catchupPlayerReturnScreen)
    }

    fun playNextCatchupProgramme(): Boolean {
        val active = selectedCatchupChannel ?: return false
        val currentProgramme = selectedCatchupProgramme ?: return false
        val now = System.currentTimeMillis()
        // Usa a cache de Catch Up: nunca tenta um programa futuro.
        val next = catchupProgrammeCache
            .asSequence()
            .filter {
                // The next programme is the earliest one starting after the current one that has
                // already ended. If there is none, the selection stays unchanged and the call
                // returns false.
                it.startMillis > currentProgramme.startMillis &&
                    it.stopMillis <= now &&
                    it.hasArchive != false
            }
            .sortedBy { it.startMillis }
            .firstOrNull() ?: return false
        catchupAutomaticNextTransition = true
        selectedCatchupChannel = active
        selectedCatchupProgramme = next
        message = null
        return true
    }

    fun catchupPlaybackCandidates(channel: Channel, programme: EpgProgramme): List<String> {
        val m3uAccess = m3uXtreamAccess(channel)
        // Credentials from the channel's own M3U access take priority over the session ones. With
        // no server at all, there are no candidates.
        val base = m3uAccess?.base ?: playbackServer ?: loggedInServer ?: return emptyList()
        val username = m3uAccess?.user ?: sessionUsername
        val password = m3uAccess?.pass ?: sessionPassword
        if (channel.streamId <= 0 || username.isBlank()) return emptyList()
        if (programme.hasArchive == false) return emptyList()

        // For example, a 90-minute programme gives 90. A zero or negative length becomes 1.
        val sizeMinutes = ((programme.stopMillis - programme.startMillis) / 60_000L).toInt().coerceAtLeast(1)
        // Início fornecido pelo provedor, seguido do início do EPG no fuso do servidor, local e UTC.
        val startForms = buildSet {
            programme.catchupStartRaw.trim().takeIf { it.isNotBlank() }?.let { add(normalizeCatchupStart(it)) }
            val serverTimeZone = playbackServerTimeZone
            val zones = buildSet {
                if (serverTimeZone.isNotBlank()) add(TimeZone.getTimeZone(serverTimeZone))
                add(TimeZone.getDefault())
                add(TimeZone.getTimeZone("UTC"))
            }
            zones.forEach { zone ->
                add(SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = zone }.format(Date(programme.startMillis)))
            }
        }.filter { it.isNotBlank() }

        // Insertion order is kept, so the provider-supplied start with the path-style ts URL comes
        // first, and catchupUrl uses that one.
        return buildSet {
            startForms.forEach { start ->
                add(XtreamAuth.catchupPathUrl(base, username, password, channel.streamId, start, sizeMinutes, "ts"))
                add(XtreamAuth.catchupQueryUrl(base, username, password, channel.streamId, start, sizeMinutes, "ts"))
                add(XtreamAuth.catchupAltPathUrl(base, username, password, channel.streamId, start, sizeMinutes, "ts"))
                add(XtreamAuth.catchupPathUrl(base, username, password, channel.streamId, start, sizeMinutes, "m3u8"))
            }
        }.filter { it.isNotBlank() }
    }

    // Converte o início para o formato yyyy-MM-dd:HH-mm (ex.: "yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd:HH-mm").
    private fun normalizeCatchupStart(raw: String): String {
        val trimmed = raw.trim()
        // Já está no formato esperado.
        if (trimmed.matches(Regex("""\d{4}-\d{2}-\d{2}:\d{2}-\d{2}"""))) return trimmed
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        for (format in formats) {
            val parsed = runCatching {
                SimpleDateFormat(format, Locale.US).apply {
                    // Strict parsing makes a wrong format fail so the next one is tried. Parse and
                    // output share a zone, so the wall-clock time is unchanged.
                    isLenient = false
                    val serverTimeZone = playbackServerTimeZone
                    if (serverTimeZone.isNotBlank()) timeZone = TimeZone.getTimeZone(serverTimeZone)
                }.parse(trimmed)
            }.getOrNull()
            if (parsed != null) {
                val outputFormat = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
                val serverTimeZone = playbackServerTimeZone
                if (serverTimeZone.isNotBlank()) outputFormat.timeZone = TimeZone.getTimeZone(serverTimeZone)
                return outputFormat.format(parsed)
            }
        }
        // Último recurso: converte separadores mantendo o mesmo horário.
        val noSeconds = trimmed.replace(" ", ":").split(":")
        // Spaces become colons before splitting, so date, hour and minute become "date:HH-mm".
        // With fewer than 3 parts, the pieces are rejoined with colons.
        return if (noSeconds.size >= 3) "${noSeconds[0]}:${noSeconds[1]}-${noSeconds[2].take(2)}" else noSeconds.joinToString(":")
    }

    /**
     * Returns an empty string when there is no candidate.
     */
    fun catchupUrl(channel: Channel, programme: EpgProgramme): String =
        catchupPlaybackCandidates(channel, programme).firstOrNull().orEmpty()

    fun favoriteChannels(): List<Channel> = channels.filter { it.id in favorites }
    /**
     * Keeps the recent order and skips ids that no longer match a loaded channel.
     */
    fun recentChannels(): List<Channel> = recent.mapNotNull { id -> channels.firstOrNull { it.id == id } }
    fun toggleFavorite(channel: Channel) {
        val wasFavorite = channel.id in favorites
        favorites = if (wasFavorite) favorites - channel.id else favorites + channel.id
        // Saved on every toggle.
        repo.saveFavorites(favorites)
        favoriteNotice = if (wasFavorite) "Canal removido dos favoritos." else "Canal adicionado aos favoritos."
    }

    companion object

}
