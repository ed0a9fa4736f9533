/*
 * Picks the catch-up programme to play for a guide entry and then opens the catch-up player. It
 * first fetches the channel's full EPG JSON on the IO dispatcher and parses it on the Default
 * dispatcher. Only when that gives no programmes does it try the short EPG in the same way. The
 * best match is chosen by start time, then by title, and is stored on the view model with GUIDE as
 * the return screen before navigation.
 */
package pt.tvplayer.android.ui

import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.Screen

internal suspend fun TVPlayerViewModel.playGuideCatchup(guideProgramme: EpgProgramme, base: String, channel: Channel) {
    // Lowercases with the default locale, collapses whitespace runs and trims, so "  The   News "
    // becomes "the news".
    fun normalizeTitle(raw: String): String = raw.lowercase(Locale.getDefault()).replace(Regex("\\s+"), " ").trim()

    // Any fetch or parse failure yields an empty list instead of aborting playback; a cancellation
    // stops it.
    val serverGuideProgrammes =
        try {
            val json = withContext(Dispatchers.IO) {
                fetchChannelEpgJson(base, this@playGuideCatchup, channel)
            }
            withContext(Dispatchers.Default) {
                parseChannelEpg(json, channel)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }

    // The short EPG is requested only when the full EPG gave nothing, so a successful first fetch
    // costs one network call.
    val fallbackGuideProgrammes =
        if (serverGuideProgrammes.isNotEmpty()) {
            emptyList()
        } else {
            try {
                val json = withContext(Dispatchers.IO) {
                    fetchShortEpgJson(base, this@playGuideCatchup, channel)
                }
                withContext(Dispatchers.Default) {
                    parseShortChannelEpg(json, channel)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                emptyList()
            }
        }

    val effectiveGuideProgrammes =
        if (serverGuideProgrammes.isNotEmpty()) {
            serverGuideProgrammes
        } else {
            fallbackGuideProgrammes
        }

    // Prefer the programme starting closest to the guide entry (within the tolerance),
    // then one with a matching title, else the guide entry itself.
    val startTolerance = 10 * 60 * 1000L
    // The tolerance is ten minutes, or 600000 ms; a nearest programme 12 minutes away is rejected,
    // leaving startMatch null.
    val startMatch =
        effectiveGuideProgrammes
            .minByOrNull { kotlin.math.abs(it.startMillis - guideProgramme.startMillis) }
            ?.takeIf { kotlin.math.abs(it.startMillis - guideProgramme.startMillis) <= startTolerance }
    val normalizedSelectedTitle = normalizeTitle(guideProgramme.title)
    val titleMatch =
        effectiveGuideProgrammes.firstOrNull { candidate ->
            val normalizedCandidate = normalizeTitle(candidate.title)
            // Both titles must be non-blank, and containment counts in either direction, so "news"
            // matches "evening news"; the first candidate in list order wins.
            normalizedCandidate.isNotBlank() &&
                normalizedSelectedTitle.isNotBlank() &&
                (
                    normalizedCandidate == normalizedSelectedTitle ||
                        normalizedCandidate.contains(normalizedSelectedTitle) ||
                        normalizedSelectedTitle.contains(normalizedCandidate)
                    )
        }
    // If both EPG lists came back empty, the guide entry itself is played.
    val selectedProgramme = startMatch ?: titleMatch ?: guideProgramme

    // These fields are set before go(Screen.CATCHUP_PLAYER), so they are already in place when the
    // screen changes.
    selectedCatchupProgramme = selectedProgramme
    catchupPlayerReturnScreen = Screen.GUIDE
    message = null
    go(Screen.CATCHUP_PLAYER)
}
