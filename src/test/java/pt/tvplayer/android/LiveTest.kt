/*
 * Drives the live-TV screens of the running app and checks what they show and which URLs reach
 * standIns.iptv. Each test starts from the internal list (startAtHome) or from the saved Xtream
 * account (openXtreamList). It then opens a live category, the guide or catch-up, and waits on
 * screen text, on values read from vm, or on server requests. Requests that follow a click are
 * awaited with waitRequested, which keeps the main looper running while it polls.
 */
package pt.tvplayer.android

import android.os.Looper
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.ui.TVPlayerViewModel
import pt.tvplayer.android.ui.timeRange

/** Jobs 7-11: live channels, favourites/recent, live playback, guide and catch-up. */
class LiveTest : AppTest() {
    /**
     * Counts the matching nodes instead of asserting that one exists, so an absent text gives 0
     * rather than a failure.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    /** The saved extra Xtream server (demo/demo) opened through the accounts screen, back at HOME. */
    private fun openXtreamList() {
        openSavedXtreamList()
        // Noite Vermelha is in the Xtream account's Adultos category, so its presence shows that
        // this account's channels have loaded, not only the internal ones.
        waitUntil { vm.channels.any { it.name == "Noite Vermelha" } && vm.screen == Screen.HOME }
        compose.waitForIdle()
    }

    private fun liveCategory(name: String) {
        open("Live TV", "TV em direto")
        click(name)
    }

    private fun waitRequested(part: String) = waitUntil(30_000) {
        // Runs the tasks queued on the main looper on each poll, so work posted there can move on
        // toward the request during the 30-second wait.
        shadowOf(Looper.getMainLooper()).idle()
        requested(part)
    }

    @Test
    fun categoryListsItsChannelsWithNowAndNextFromTheGuide() {
        startAtHome()
        val tv = vm.channels.first { it.name == "TV Sol" }.group
        liveCategory(vm.displayCategoryName(tv))
        waitFor("TV Sol", substring = true)
        // Either programme may be on now, depending on when the test runs, so one of the two is
        // enough.
        waitUntil { shown("Agora: Manhã de Sol", true) + shown("Agora: Sol Notícias", true) > 0 }
        assertEquals(tv, vm.selectedGroup)
        // Rádio Onda is also in the internal list, so its absence shows the category lists only
        // its own channels.
        assertEquals(0, shown("Rádio Onda", true))
        // Its channels are .m3u8 streams, handed to the player like any other.
        click("TV Sol", substring = true)
        waitRequested("/streams/tvsol.m3u8")
    }

    @Test
    fun homeRadiosEntryOpensTheGuideOnTheInternalRadiosOnly() {
        startAtHome()
        open(TVPlayerViewModel.INTERNAL_RADIOS_LABEL, "Guia TV")
        waitFor("Rádio Onda", substring = true)
        assertEquals(0, shown("TV Sol", true))
        // The radios label must appear exactly once, and no TV channel may appear beside the
        // radios.
        assertEquals(1, shown(TVPlayerViewModel.INTERNAL_RADIOS_LABEL))
    }

    @Test
    fun adultCategoryStaysLockedWithAWrongPin() {
        openXtreamList()
        liveCategory("Notícias")
        click("Adultos")
        waitFor("Categoria protegida: Adultos")
        type("PIN", "1234")
        click("Confirmar")
        waitFor("PIN incorreto.")
        // After the refused PIN the selection stays on Notícias and the adult channel stays
        // hidden.
        assertEquals("Notícias", vm.selectedGroup)
        assertEquals(0, shown("Noite Vermelha", true))
    }

    @Test
    fun favouriteChannelAppearsInFavouritesAndRecent() {
        openXtreamList()
        liveCategory("Notícias")
        click("☆ Favorito")
        waitFor("Canal adicionado aos favoritos.")
        click("Notícias 24", substring = true)
        waitUntil { vm.screen == Screen.PLAYER }
        // Playing the channel and leaving it is what puts it in Recentes; Canal Economia, from the
        // same category, must be in neither list.
        click("Voltar")
        for (list in listOf("Favoritos", "Recentes")) {
            click(list)
            waitFor("Notícias 24", substring = true)
            assertEquals(0, shown("Canal Economia", true))
        }
    }

    @Test
    fun playingAChannelRequestsItsStreamAndChannelUpZaps() {
        openXtreamList()
        liveCategory("Notícias")
        click("Notícias 24", substring = true)
        waitFor("Canal +")
        waitRequested("/live/demo/demo/101")
        click("Canal +")
        waitFor("Canal Economia", substring = true)
        // Canal + moves to the next channel of the category, stream 102, and that channel's URL is
        // then requested.
        assertEquals(102, vm.selectedChannel?.streamId)
        waitRequested("/live/demo/demo/102")
    }

    @Test
    fun guideShowsPreviousCurrentAndNextProgrammes() {
        openXtreamList()
        open("Guia", "Guia TV")
        // OK on a category, as a remote sends it, selects it; its focus move runs after a frame.
        compose.onAllNodesWithText("Notícias")[0].apply {
            performSemanticsAction(SemanticsActions.RequestFocus)
            performKeyPress(KeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER)))
        }
        assertEquals("Notícias", vm.guideSelectedGroup)
        click("Notícias")
        val titles = listOf("Jornal 24", "Grande Entrevista", "Mundo Hoje")
        // The current and the next programme of Notícias 24, each with its time range.
        waitFor("A seguir")
        // Programme lines put two spaces between the time range and the title, as the catch-up row
        // label below shows. Two matches of "  title" therefore mean that both the current and the
        // next programme are listed.
        waitUntil { titles.sumOf { shown("  $it", true) } >= 2 }
        assertEquals(0, shown("Sem informação de programação."))
        // The previous ones sit below the future ones, in the details list (the last list).
        waitUntil {
            // performScrollToNode throws while the list or the item is not there yet, so the
            // scroll is retried until it works.
            runCatching {
                compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Ver em Catch Up"))
            }.isSuccess
        }
        waitFor("Anteriores")
        val previous = compose.onAllNodesWithText("Ver em Catch Up")[0].fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        assertTrue(previous, titles.any { it in previous })
        // Its catch-up looks the programme up in the server's guide for the channel, then plays it.
        val before = standIns.iptv.requests().size
        compose.onAllNodesWithText("Ver em Catch Up")[0].performClick()
        waitUntil { vm.screen == Screen.CATCHUP_PLAYER }
        waitFor("Programa seguinte")
        waitRequested("timeshift")
        val asked = standIns.iptv.requests().drop(before)
        // indexOfFirst gives -1 when nothing matches. For [table, timeshift] the check is 0 in 0
        // until 1 and passes; with no timeshift request the range is 0 until -1, which is empty,
        // so the check fails.
        assertTrue(asked.toString(), asked.indexOfFirst { "get_simple_data_table&stream_id=101" in it } in 0 until asked.indexOfFirst { "timeshift" in it })
    }

    @Test
    fun catchupListsYesterdayAndPlaysATimeshiftUrl() {
        openXtreamList()
        click("Catch-up")
        waitUntil { vm.screen == Screen.CATCHUP_PROGRAMMES && !vm.catchupLoading }
        val channel = vm.selectedCatchupChannel!!
        assertEquals(101, channel.streamId)
        click("Ontem")
        click("Diagnóstico")
        waitFor("--- EPG local/cache ---", substring = true)
        compose.onAllNodesWithText("--- EPG local/cache ---", substring = true)[0].assert(hasScrollAction())
        // Day offset 1 matches the Ontem button, and the row label is built as time range, two
        // spaces, then title.
        val programme = vm.catchupProgrammes(channel, 1).first()
        click("${timeRange(programme)}  ${programme.title}")
        waitUntil { vm.screen == Screen.CATCHUP_PLAYER }
        waitFor(programme.title)
        waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Catch-up plays through a timeshift URL, and the server answers that URL only for a
            // channel with tv_archive set to 1.
            standIns.iptv.requests().any { it.contains("timeshift") && it.contains("101") }
        }
    }
}
