/*
 * Turns XMLTV text or files into EpgProgramme values with Android's pull parser, in several
 * shapes: a full sorted list, the programmes airing at one instant, a now/next pair per channel, a
 * guide window that also keeps recent past programmes, and capped lists of upcoming programmes.
 * Each public call makes two passes over its input. parseChannelNames first maps channel ids to
 * display names, then a second parser walks the programme elements, carrying the fields of the
 * programme being read in local variables from its start tag to its end tag. parseXmlTvDate turns
 * the start and stop attributes into epoch milliseconds, and a result of 0 gets the programme
 * skipped. The object keeps no state between calls.
 */
package pt.tvplayer.android.data

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Parses XMLTV files into EpgProgramme entries.
 *
 * No external XML dependency is required: Android's bundled parser is used.
 */
object XmlTvParser {

    fun parse(text: String): List<EpgProgramme> {
        // Blank input returns an empty list without creating any parser.
        if (text.isBlank()) return emptyList()

        // Names are gathered in a separate full pass first, so a programme can get its channel's
        // name even when the channel element comes after it in the document.
        val channelNames = parseChannelNames(text)
        val parser = Xml.newPullParser().apply {
            setInput(StringReader(text))
        }

        val programmes = mutableListOf<EpgProgramme>()
        var eventType = parser.eventType
        // These hold the fields of the programme being read; they are reset at each programme
        // start tag and used at its end tag, so title or desc text never carries over from the
        // previous programme.
        var channelId = ""
        var start = 0L
        var stop = 0L
        var title = ""
        var desc = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                // Only programme, title and desc start tags matter here. Title and desc are read
                // with nextText, which leaves the parser on their end tag. If one of them appears
                // several times inside a programme, the last value read wins.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        // A missing channel, start or stop attribute becomes an empty string,
                        // which gives a blank id or a time of 0 and so fails the check at the end
                        // tag.
                        channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        start = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
                        stop = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())
                        title = ""
                        desc = ""
                    }
                    "title" -> title = parser.nextText().orEmpty().trim()
                    "desc" -> desc = parser.nextText().orEmpty().trim()
                }

                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    // A programme is kept only with a non-blank channel id, a parsed start and a
                    // stop after the start; unparseable dates (start 0) or a stop equal to the
                    // start drop it silently.
                    if (channelId.isNotBlank() && start > 0L && stop > start) {
                        // A channel id with no matching channel element gives an empty
                        // channelName. Otherwise it holds the display name, or the id, from
                        // parseChannelNames.
                        val channelName = channelNames[channelId].orEmpty()
                        // A blank title falls back to "Programa"; the description may stay an
                        // empty string.
                        programmes += EpgProgramme(
                            channelId = channelId,
                            title = title.ifBlank { "Programa" },
                            startMillis = start,
                            stopMillis = stop,
                            description = desc,
                            channelName = channelName
                        )
                    }
                }
            }
            // next() moves past the end tag that nextText may have left the parser on, so no
            // element is read twice.
            eventType = parser.next()
        }

        // sortedBy is stable, so programmes with equal start times keep their document order; the
        // order runs across all channels and is not grouped by channel.
        return programmes.sortedBy { it.startMillis }
    }

    /**
     * Maps each channel id to its first non-blank display-name, or to the id itself when it has
     * none. For example, a channel "a" with display-names "", "One" and "Uno" maps to "One", and a
     * channel "b" with none maps to "b". A display-name outside any channel with an id is ignored.
     * A repeated channel id replaces the earlier name, while the LinkedHashMap keeps the key's
     * first position.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseChannelNames(text: String): Map<String, String> {
        val parser = Xml.newPullParser().apply { setInput(StringReader(text)) }
        val names = LinkedHashMap<String, String>()
        var eventType = parser.eventType
        var currentId = ""
        var currentName = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> {
                        currentId = parser.getAttributeValue(null, "id").orEmpty().trim()
                        currentName = ""
                    }
                    "display-name" -> if (currentId.isNotBlank()) {
                        val value = parser.nextText().orEmpty().trim()
                        if (currentName.isBlank() && value.isNotBlank()) currentName = value
                    }
                }

                XmlPullParser.END_TAG -> if (parser.name == "channel") {
                    // Names are stored only at the channel end tag, and both fields are cleared so
                    // that a later display-name cannot attach to this channel.
                    if (currentId.isNotBlank()) names[currentId] = currentName.ifBlank { currentId }
                    currentId = ""
                    currentName = ""
                }
            }
            eventType = parser.next()
        }
        return names
    }

    /**
     * Reads the first 14 characters as yyyyMMddHHmmss, then an optional offset such as "+0100".
     * Anything shorter than 14 characters returns 0, which every caller treats as an unusable
     * time.
     */
    private fun parseXmlTvDate(raw: String): Long {
        val value = raw.trim()
        if (value.length < 14) return 0L
        val base = value.substring(0, 14)
        // Everything after the 14 digits, trimmed, is taken as the offset, so the offset may come
        // with or without a space before it.
        val tzRaw = value.drop(14).trim()
        // A fresh formatter is made on each call because SimpleDateFormat keeps mutable state.
        // Non-lenient mode rejects out-of-range fields, such as a month of 13, instead of rolling
        // them over.
        val parser = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false }

        // Only a sign followed by exactly four digits counts as an offset; any other suffix, or
        // none, falls back to the device's default time zone.
        val timeZone = if (tzRaw.matches(Regex("[+-]\\d{4}"))) {
            val sign = if (tzRaw.first() == '-') -1 else 1
            val hours = tzRaw.substring(1, 3).toIntOrNull() ?: 0
            val minutes = tzRaw.substring(3, 5).toIntOrNull() ?: 0
            val totalMinutes = sign * ((hours * 60) + minutes)
            // "+0530" gives 5*60+30 = 330 minutes, formatted as "GMT+05:30"; "-0330" gives -210,
            // and -210/60 = -3 with |-210 % 60| = 30, giving "GMT-03:30".
            val normalized = String.format(Locale.US, "GMT%+03d:%02d", totalMinutes / 60, kotlin.math.abs(totalMinutes % 60))
            TimeZone.getTimeZone(normalized)
        } else {
            TimeZone.getDefault()
        }
        parser.timeZone = timeZone
        // A ParseException from bad digits is caught by runCatching and becomes 0, as does a null
        // parse result.
        return runCatching { parser.parse(base)?.time ?: 0L }.getOrDefault(0L)
    }

    /**
     * Returns only the programmes airing at nowMillis, in document order and unsorted. Overlapping
     * programmes on one channel are all returned. No description is read or passed, so each entry
     * carries EpgProgramme's default for that field.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parseCurrentOnly(
        text: String,
        nowMillis: Long = System.currentTimeMillis()
    ): List<EpgProgramme> {
        if (text.isBlank()) return emptyList()

        val channelNames = parseChannelNames(text)
        val parser = Xml.newPullParser().apply {
            setInput(StringReader(text))
        }

        val current = mutableListOf<EpgProgramme>()
        var eventType = parser.eventType
        var channelId = ""
        var start = 0L
        var stop = 0L
        var title = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        start = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
                        stop = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())
                        title = ""
                    }
                    "title" -> title = parser.nextText().orEmpty().trim()
                }

                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    // The start is inclusive and the stop exclusive: with start 1000, stop 2000
                    // and nowMillis 2000 the programme is not current, while nowMillis 1000 makes
                    // it current.
                    val isCurrent = channelId.isNotBlank() &&
                        start > 0L &&
                        stop > start &&
                        nowMillis >= start &&
                        nowMillis < stop

                    if (isCurrent) {
                        val channelName = channelNames[channelId].orEmpty()
                        current += EpgProgramme(
                            channelId = channelId,
                            title = title.ifBlank { "Programa" },
                            startMillis = start,
                            stopMillis = stop,
                            channelName = channelName
                        )
                    }
                }
            }
            eventType = parser.next()
        }

        return current
    }

    /**
     * Builds one NowNext per channel that has a current or an upcoming programme, keyed by channel
     * id.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parseNowNextOnly(
        text: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Map<String, NowNext> {
        if (text.isBlank()) return emptyMap()

        val channelNames = parseChannelNames(text)
        val parser = Xml.newPullParser().apply {
            setInput(StringReader(text))
        }

        val current = LinkedHashMap<String, EpgProgramme>()
        val next = LinkedHashMap<String, EpgProgramme>()
        var eventType = parser.eventType
        var channelId = ""
        var start = 0L
        var stop = 0L
        var title = ""
        var desc = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        start = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
                        stop = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())
                        title = ""
                        desc = ""
                    }
                    "title" -> title = parser.nextText().orEmpty().trim()
                    "desc" -> desc = parser.nextText().orEmpty().trim()
                }

                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    if (channelId.isNotBlank() && start > 0L && stop > start) {
                        val item = EpgProgramme(
                            channelId = channelId,
                            title = title.ifBlank { "Programa" },
                            startMillis = start,
                            stopMillis = stop,
                            description = desc,
                            channelName = channelNames[channelId].orEmpty()
                        )
                        // The branches are checked in order and only one applies. A programme
                        // starting exactly at nowMillis matches the first and counts as current,
                        // so next only holds starts after now. If several programmes cover
                        // nowMillis, the last one in the document wins. Next keeps the earliest
                        // start, and on a tie it keeps the one read first, since only a strictly
                        // earlier start replaces it. Past programmes match neither branch and are
                        // dropped.
                        when {
                            nowMillis >= start && nowMillis < stop -> current[channelId] = item
                            start >= nowMillis -> {
                                val known = next[channelId]
                                if (known == null || start < known.startMillis) next[channelId] = item
                            }
                        }
                    }
                }
            }
            eventType = parser.next()
        }

        // The key union keeps order, with current channels first and then channels that only have
        // a next. A channel appears once, and either side of its NowNext may be null.
        return (current.keys + next.keys).associateWith { channelId ->
            NowNext(current[channelId], next[channelId])
        }
    }


    /**
     * Parses the guide around "now": current programmes, next programmes and a small
     * rolling history window.
     */
    fun parseGuideWindow(
        text: String,
        nowMillis: Long = System.currentTimeMillis(),
        previousHours: Int = 6
    ): Pair<Map<String, NowNext>, Map<String, List<EpgProgramme>>> {
        // Works like parseNowNextOnly and also collects, per channel, the programmes that ended
        // within the last previousHours.
        if (text.isBlank()) return Pair(emptyMap(), emptyMap())

        val channelNames = parseChannelNames(text)
        val parser = Xml.newPullParser().apply {
            setInput(StringReader(text))
        }

        val current = LinkedHashMap<String, EpgProgramme>()
        val next = LinkedHashMap<String, EpgProgramme>()
        val previous = LinkedHashMap<String, MutableList<EpgProgramme>>()
        // A previousHours below 1 is raised to 1, and the product is computed in Long. With the
        // default of 6, the limit is nowMillis - 21,600,000.
        val previousLimit = nowMillis - (previousHours.coerceAtLeast(1) * 60L * 60L * 1000L)

        var eventType = parser.eventType
        var channelId = ""
        var start = 0L
        var stop = 0L
        var title = ""
        var desc = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        start = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
                        stop = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())
                        title = ""
                        desc = ""
                    }
                    "title" -> title = parser.nextText().orEmpty().trim()
                    "desc" -> desc = parser.nextText().orEmpty().trim()
                }

                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    if (channelId.isNotBlank() && start > 0L && stop > start) {
                        val item = EpgProgramme(
                            channelId = channelId,
                            title = title.ifBlank { "Programa" },
                            startMillis = start,
                            stopMillis = stop,
                            description = desc,
                            channelName = channelNames[channelId].orEmpty()
                        )
                        when {
                            nowMillis >= start && nowMillis < stop -> current[channelId] = item
                            start >= nowMillis -> {
                                val known = next[channelId]
                                if (known == null || start < known.startMillis) next[channelId] = item
                            }
                            // A past programme is kept only if its stop lies in (previousLimit,
                            // nowMillis]. One ending exactly at the limit is dropped. One ending
                            // exactly at nowMillis is kept, because it no longer matches the
                            // current branch.
                            stop <= nowMillis && stop > previousLimit -> {
                                previous.getOrPut(channelId) { mutableListOf() }.add(item)
                            }
                        }
                    }
                }
            }
            eventType = parser.next()
        }

        // Channels with only past programmes are included too, with both sides of NowNext null, so
        // every key of the history map also appears here.
        val nowNext = (current.keys + next.keys + previous.keys).associateWith { id ->
            NowNext(current[id], next[id])
        }
        // History lists are ordered newest first by start time.
        val previousSorted = previous.mapValues { (_, values) ->
            values.sortedByDescending { it.startMillis }
        }
        return Pair(nowNext, previousSorted)
    }


    /** Future-only parser, keeping a per-channel cap. */
    fun parseFutureProgrammes(
        text: String,
        nowMillis: Long = System.currentTimeMillis(),
        perChannelLimit: Int = 4
    ): Map<String, List<EpgProgramme>> {
        if (text.isBlank()) return emptyMap()
        val channelNames = parseChannelNames(text)
        val parser = Xml.newPullParser().apply { setInput(StringReader(text)) }
        // Every programme with a start at or after nowMillis is collected per channel, and the cap
        // is applied only at the end.
        val future = LinkedHashMap<String, MutableList<EpgProgramme>>()
        var eventType = parser.eventType
        var channelId = ""
        var start = 0L
        var stop = 0L
        var title = ""
        var desc = ""
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        start = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
                        stop = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())
                        title = ""
                        desc = ""
                    }
                    "title" -> title = parser.nextText().orEmpty().trim()
                    "desc" -> desc = parser.nextText().orEmpty().trim()
                }
                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    // Unlike the now/next methods, a programme starting exactly at nowMillis
                    // counts as future here. For a positive nowMillis, an unparsed start of 0
                    // already fails start >= nowMillis.
                    if (channelId.isNotBlank() && start >= nowMillis && stop > start) {
                        future.getOrPut(channelId) { mutableListOf() }.add(
                            EpgProgramme(
                                channelId = channelId,
                                title = title.ifBlank { "Programa" },
                                startMillis = start,
                                stopMillis = stop,
                                description = desc,
                                channelName = channelNames[channelId].orEmpty()
                            )
                        )
                    }
                }
            }
            eventType = parser.next()
        }
        // A perChannelLimit below 1 is treated as 1. With the default of 4, a channel with six
        // upcoming programmes keeps the four earliest.
        return future.mapValues { (_, values) ->
            values.sortedBy { it.startMillis }.take(perChannelLimit.coerceAtLeast(1))
        }
    }


    /**
     * Gives the same mapping as the text overload, read from the file. Because use is inline, the
     * return inside it exits the whole function, and use still closes the reader first.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseChannelNames(file: File): Map<String, String> {
        val parser = Xml.newPullParser()
        file.bufferedReader().use { reader ->
            parser.setInput(reader)
            val names = LinkedHashMap<String, String>()
            var eventType = parser.eventType
            var currentId = ""
            var currentName = ""
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "channel" -> {
                            currentId = parser.getAttributeValue(null, "id").orEmpty().trim()
                            currentName = ""
                        }
                        "display-name" -> if (currentId.isNotBlank()) {
                            val value = parser.nextText().orEmpty().trim()
                            if (currentName.isBlank() && value.isNotBlank()) currentName = value
                        }
                    }
                    XmlPullParser.END_TAG -> if (parser.name == "channel") {
                        if (currentId.isNotBlank()) names[currentId] = currentName.ifBlank { currentId }
                        currentId = ""
                        currentName = ""
                    }
                }
                eventType = parser.next()
            }
            return names
        }
    }

    /**
     * Classifies programmes the same way as the text overload but streams them from the file,
     * which is opened twice: once for channel names and once here.
     */
    fun parseGuideWindow(
        file: File,
        nowMillis: Long = System.currentTimeMillis(),
        previousHours: Int = 6
    ): Pair<Map<String, NowNext>, Map<String, List<EpgProgramme>>> {
        // A missing or zero-length file returns empty maps without opening it.
        if (!file.exists() || file.length() == 0L) return Pair(emptyMap(), emptyMap())
        val channelNames = parseChannelNames(file)
        val parser = Xml.newPullParser()
        // use closes the reader when the block ends, including when the parser throws. The Pair
        // built at the end is the block's value and so becomes the function's result.
        return file.bufferedReader().use { reader ->
            parser.setInput(reader)
            val current = LinkedHashMap<String, EpgProgramme>()
            val next = LinkedHashMap<String, EpgProgramme>()
            val previous = LinkedHashMap<String, MutableList<EpgProgramme>>()
            val previousLimit = nowMillis - (previousHours.coerceAtLeast(1) * 60L * 60L * 1000L)
            var eventType = parser.eventType
            var channelId = ""
            var start = 0L
            var stop = 0L
            var title = ""
            var desc = ""
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "programme" -> {
                            channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                            start = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
                            stop = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())
                            title = ""
                            desc = ""
                        }
                        "title" -> title = parser.nextText().orEmpty().trim()
                        "desc" -> desc = parser.nextText().orEmpty().trim()
                    }
                    XmlPullParser.END_TAG -> if (parser.name == "programme") {
                        if (channelId.isNotBlank() && start > 0L && stop > start) {
                            val item = EpgProgramme(
                                channelId = channelId,
                                title = title.ifBlank { "Programa" },
                                startMillis = start,
                                stopMillis = stop,
                                description = desc,
                                channelName = channelNames[channelId].orEmpty()
                            )
                            // The branch order matches the text overload: current first, then
                            // next, then history, so a programme starting at nowMillis is current
                            // and not next.
                            when {
                                nowMillis >= start && nowMillis < stop -> current[channelId] = item
                                start >= nowMillis -> {
                                    val known = next[channelId]
                                    if (known == null || start < known.startMillis) next[channelId] = item
                                }
                                stop <= nowMillis && stop > previousLimit -> {
                                    previous.getOrPut(channelId) { mutableListOf() }.add(item)
                                }
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            val nowNext = (current.keys + next.keys + previous.keys).associateWith { id ->
                NowNext(current[id], next[id])
            }
            val previousSorted = previous.mapValues { (_, values) -> values.sortedByDescending { it.startMillis } }
            Pair(nowNext, previousSorted)
        }
    }

    /**
     * Unlike the text overload, this version applies the cap while reading, so a channel's working
     * list never holds more than the capped size plus one.
     */
    fun parseFutureProgrammes(
        file: File,
        nowMillis: Long = System.currentTimeMillis(),
        perChannelLimit: Int = 4
    ): Map<String, List<EpgProgramme>> {
        // A missing or zero-length file returns an empty map without opening it.
        if (!file.exists() || file.length() == 0L) return emptyMap()
        val channelNames = parseChannelNames(file)
        val parser = Xml.newPullParser()
        return file.bufferedReader().use { reader ->
            parser.setInput(reader)
            val future = LinkedHashMap<String, MutableList<EpgProgramme>>()
            var eventType = parser.eventType
            var channelId = ""
            var start = 0L
            var stop = 0L
            var title = ""
            var desc = ""
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "programme" -> {
                            channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                            start = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
                            stop = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())
                            title = ""
                            desc = ""
                        }
                        "title" -> title = parser.nextText().orEmpty().trim()
                        "desc" -> desc = parser.nextText().orEmpty().trim()
                    }
                    XmlPullParser.END_TAG -> if (parser.name == "programme") {
                        if (channelId.isNotBlank() && start >= nowMillis && stop > start) {
                            val list = future.getOrPut(channelId) { mutableListOf() }
                            // The cap is applied while reading: past it, the latest start goes, so
                            // the entries kept are the earliest by start, as in the text overload.
                            list.add(
                                EpgProgramme(
                                    channelId = channelId,
                                    title = title.ifBlank { "Programa" },
                                    startMillis = start,
                                    stopMillis = stop,
                                    description = desc,
                                    channelName = channelNames[channelId].orEmpty()
                                )
                            )
                            // Sorting after each add keeps the list ordered, so removing the last
                            // index drops the latest start. With a cap of 2 and starts read as
                            // 300, 100, 200, the list goes [300], then [100, 300], then [100, 200,
                            // 300] trimmed to [100, 200].
                            list.sortBy { it.startMillis }
                            if (list.size > perChannelLimit.coerceAtLeast(1)) list.removeAt(list.lastIndex)
                        }
                    }
                }
                eventType = parser.next()
            }
            // sortedBy and take return new lists, so the result holds List values separate from
            // the mutable working lists.
            future.mapValues { (_, values) -> values.sortedBy { it.startMillis }.take(perChannelLimit.coerceAtLeast(1)) }
        }
    }

}
