package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.NowNext

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val epg = SnapshotStateList<EpgProgramme>()
    private var epgLookup: Map<String, List<EpgProgramme>> = emptyMap()

    private fun epgProgrammesForChannel(channel: Channel): List<EpgProgramme> {
        if (epg.isEmpty()) return emptyList()
        ensureEpgLookup()

        // A set, so a programme reached through more than one key is added once.
        val exactMatches = mutableSetOf<EpgProgramme>()

        val idKeys = listOf(channel.tvgId, channel.id)
            .map { it.trim().lowercase(Locale.getDefault()) }
            .filter { it.isNotBlank() }
        idKeys.forEach { key ->
            epgLookup["id:$key"]?.let { exactMatches.addAll(it) }
        }

        val normalizedNames = listOf(channel.tvgId, channel.id, channel.name)
            .map { normalizeEpgKey(it) }
            .filter { it.isNotBlank() }
            .distinct()
        normalizedNames.forEach { key ->
            epgLookup["n:$key"]?.let { exactMatches.addAll(it) }
        }

        // Partial matching runs only when no id or exact-name key matched.
        if (exactMatches.isNotEmpty()) {
            return exactMatches.sortedBy { it.startMillis }
        }

        // Fall back to partial matches between the channel keys and the indexed programme keys
        val fuzzy = epgLookup.keys.asSequence()
            .filter { it.startsWith("n:") }
            .filter { indexed ->
                val programmeKey = indexed.removePrefix("n:")
                // Keys shorter than 4 characters take no part in containment, so a short key
                // cannot match inside many unrelated names.
                normalizedNames.any { channelKey ->
                    (channelKey.length >= 4 && programmeKey.contains(channelKey)) ||
                        (programmeKey.length >= 4 && channelKey.contains(programmeKey))
                }
            }
            .take(8)
            .toList()

        // At most 8 indexed names are merged, taken in the lookup's key order.
        fuzzy.forEach { key ->
            epgLookup[key]?.let { exactMatches.addAll(it) }
        }

        return exactMatches.sortedBy { it.startMillis }
    }

    fun epgScheduleForChannel(channel: Channel): List<EpgProgramme> = epgProgrammesForChannel(channel)

    fun nextProgrammesAfter(
        channel: Channel,
        afterProgramme: EpgProgramme?,
        count: Int = 2
    ): List<EpgProgramme> {
        val schedule = epgProgrammesForChannel(channel)
        if (schedule.isEmpty()) return emptyList()

        // A programme starting exactly at the cutoff is included.
        val cutoff = afterProgramme?.stopMillis ?: System.currentTimeMillis()
        return schedule.asSequence()
            .filter { it.startMillis >= cutoff }
            .sortedBy { it.startMillis }
            .take(count.coerceAtLeast(0))
            .toList()
    }

    fun nowNext(channel: Channel, nowMillis: Long = System.currentTimeMillis()): NowNext {
        val programmes = epgProgrammesForChannel(channel)
        // The stop time is exclusive, so at a boundary the programme that is starting counts as
        // now.
        val now = programmes.firstOrNull {
            nowMillis >= it.startMillis && nowMillis < it.stopMillis
        }
        val next = programmes.firstOrNull {
            // Anchoring at now's stop skips programmes overlapping the current one; the sorted
            // list makes this the earliest.
            val anchor = now?.stopMillis ?: nowMillis
            it.startMillis >= anchor
        }
        return NowNext(now, next)
    }

    companion object

    private data class M3uXtreamAccess(
        val base: String,
        val user: String,
        val pass: String
    )

}
