/*
 * Feeds small hand-written inputs to M3uParser, XtreamEpg and XmlTvParser and checks the fields
 * they produce, with no app or server running. Robolectric runs the class so that
 * android.util.Base64, used to build the Xtream input, works on the JVM.
 */
package pt.tvplayer.android

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.tvplayer.android.data.M3uParser
import pt.tvplayer.android.data.XmlTvParser
import pt.tvplayer.android.network.XtreamEpg

/** The rules the lists and guides rest on: the fields each parser hands to Channel and EpgProgramme. */
@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    @Test
    fun m3uEntryKeepsGroupCatchupHeadersAndClearKeyAndSkipsOtherUrls() {
        val kid = "0123456789abcdef0123456789abcdef"
        val key = "fedcba9876543210fedcba9876543210"
        val channels = M3uParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="a.pt" group-title="Notícias" catchup="xc" catchup-days="5",Canal A
            #EXTVLCOPT:http-user-agent=Agente/1
            #KODIPROP:inputstream.adaptive.license_key=$kid:$key
            http://h/live/u/p/77.ts
            #EXTINF:-1,Sem endereço
            ftp://h/x.ts
            """.trimIndent()
        )
        // The ftp entry is dropped, so only Canal A is left.
        assertEquals(1, channels.size)
        with(channels[0]) {
            // The stream id is the last path segment of the URL without .ts, and catchup="xc"
            // together with catchup-days sets the archive flag and the number of days.
            assertEquals(listOf("Canal A", "Notícias", "a.pt", "77", "true", "5"),
                listOf(name, group, tvgId, "$streamId", "$catchupEnabled", "$archiveDays"))
            assertEquals(mapOf("User-Agent" to "Agente/1"), requestHeaders)
            // The KODIPROP license key is split at the colon into the ClearKey id and value.
            assertEquals(kid to key, clearKeyKid to clearKeyValue)
        }
    }

    @Test
    fun xtreamListingDecodesBase64AndKeepsTimesAndArchiveFlag() {
        // NO_WRAP keeps the encoded text on one line, because a line break inside a JSON string
        // would make the input invalid.
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
        val programmes = XtreamEpg.parse(
            """{"epg_listings":[
                {"title":"${b64("Jornal")}","description":"${b64("Notícias do dia")}","start_timestamp":"1700000000","stop_timestamp":"1700003600","has_archive":1},
                {"title":"${b64("Sem fim")}","start_timestamp":"1700003600","stop_timestamp":"1700003600"}]}""",
            "noticias24.pt"
        )
        // The second listing starts and stops at the same second, and it is not kept.
        assertEquals(1, programmes.size)
        with(programmes[0]) {
            assertEquals(listOf("noticias24.pt", "Jornal", "Notícias do dia"), listOf(channelId, title, description))
            // Timestamps arrive in epoch seconds and come out in milliseconds: 1700000000 s
            // becomes 1_700_000_000_000 ms, and the stop is one hour later.
            assertEquals(1_700_000_000_000L to 1_700_003_600_000L, startMillis to stopMillis)
            assertEquals(true, hasArchive)
        }
        // Compact date-time text is a local time like the dashed form, not epoch milliseconds.
        val sameHour = XtreamEpg.parse(
            """{"epg_listings":[{"title":"Meio-dia","start":"20260101120000","end":"20260101130000"},
                {"title":"Meio-dia","start":"2026-01-01 12:00:00","end":"2026-01-01 13:00:00"}]}""",
            "c1"
        )
        assertEquals(sameHour[1].startMillis to sameHour[1].stopMillis, sameHour[0].startMillis to sameHour[0].stopMillis)
    }

    @Test
    fun xmltvTimesHonourTheirOffset() {
        val programmes = XmlTvParser.parse(
            """<tv><channel id="c1"><display-name>Canal Um</display-name></channel>
               <programme start="20260101120000 +0100" stop="20260101130000 +0100" channel="c1"><title>Meio-dia</title></programme></tv>"""
        )
        assertEquals(1, programmes.size)
        // 12:00 at +0100 is 11:00 UTC that day, which is the value expected here; ignoring the
        // offset would give a time one hour later.
        assertEquals(1_767_265_200_000L, programmes[0].startMillis)
        assertEquals("Meio-dia", programmes[0].title)
    }
}
