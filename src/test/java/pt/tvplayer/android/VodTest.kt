/*
 * Checks the movie and series screens against the Xtream account: browsing and search, the adult
 * PIN, details, playback URLs, and how saved progress changes buttons and labels. Progress is
 * saved straight through vm, and the screen is then checked for the text it should show.
 */
package pt.tvplayer.android

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VodTest : AppTest() {
    /**
     * Polls until no node has the text, the counterpart of waitFor.
     */
    private fun gone(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty()
    }

    private fun back() {
        // Goes through the activity's back dispatcher on the UI thread, as a back key would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Saves and opens the stand-in's Xtream server as in AccountsTest, then opens [entry] from HOME. */
    private fun openXtream(entry: String) {
        openSavedXtreamList()
        open(entry, "Pesquisar")
    }

    @Test
    fun moviesLoadWithCategoriesAndSearchNarrowsThem() {
        openXtream("Filmes")
        for (t in listOf("Ação", "Comédia", "Rota de Fuga", "O Último Comboio")) waitFor(t)
        click("Comédia")
        waitFor("Casamento à Portuguesa")
        gone("Rota de Fuga")
        click("Todos")
        type("Pesquisar", "comboio")
        waitFor("O Último Comboio")
        gone("Rota de Fuga")
    }

    @Test
    fun adultMovieCategoryAsksForThePin() {
        openXtream("Filmes")
        click("[BLOQUEADO] Filmes Adultos")
        click("Noite Proibida")
        waitFor("Conteúdo +18")
        type("PIN", "1234")
        click("Confirmar")
        waitFor("PIN incorreto.")
        // A wrong PIN leaves no movie selected, while 5555, the PIN that settings accepts, opens
        // movie 1004.
        assertTrue(vm.selectedVod == null)
        type("PIN", "5555")
        click("Confirmar")
        waitFor("Conteúdo para adultos.")
        assertEquals(1004, vm.selectedVod?.id)
    }

    @Test
    fun movieDetailsPlayAndResumeFromSavedProgress() {
        openXtream("Filmes")
        click("Rota de Fuga")
        waitFor("Um motorista tem uma noite para atravessar Lisboa.")
        assertTrue(requested("get_vod_info"))
        click("VER AGORA")
        waitUntil(30_000) { requested("/movie/demo/demo/1001") }
        back()
        waitFor("VER AGORA")
        vm.saveVodPlaybackProgress(1001, 600_000, 6_720_000)
        waitFor("CONTINUAR")
        // 600000 of 6720000 ms is 8.93 %, shown as 8 %, so the share is cut down rather than
        // rounded.
        waitFor("Visto: 8%")
        assertEquals(600_000L, vm.vodResumePosition(1001))
        click("REPOR PROGRESSO")
        waitFor("VER AGORA")
        gone("Visto:", substring = true)
        assertEquals(0L, vm.vodResumePosition(1001))
        vm.saveVodPlaybackProgress(1001, 6_100_000, 6_720_000)
        // 6100000 of 6720000 ms is about 91 %, which counts as watched: the button changes and no
        // resume position is kept.
        waitFor("VER NOVAMENTE")
        assertEquals(0L, vm.vodResumePosition(1001))
    }

    @Test
    fun seriesOpenWithSeasonsAndEpisodesAndFavouriteIsListed() {
        openXtream("Séries")
        waitFor("Escritório Aberto")
        click("Marés do Sul")
        waitFor("Temporada 1", substring = true)
        waitFor("Temporada 2", substring = true)
        for (e in listOf("S01E01", "S01E02", "S02E01")) waitFor(e, substring = true)
        // S02E02 is below the visible area, so the first scrollable list is scrolled to it, and
        // the scroll fails if the episode is missing.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("S02E02", substring = true))
        assertTrue(requested("get_series_info"))
        click("ADICIONAR AOS FAVORITOS")
        waitFor("REMOVER DOS FAVORITOS")
        click("VOLTAR")
        click("Favoritos")
        waitFor("★ Favorito", substring = true)
        gone("Escritório Aberto")
        waitFor("Marés do Sul")
    }

    @Test
    fun playingAnEpisodeOpensItsUrlAndMarksProgress() {
        openXtream("Séries")
        click("Marés do Sul")
        click("S01E02", substring = true)
        waitUntil(30_000) { requested("/series/demo/demo/2102") }
        assertTrue(vm.isSeriesBeingWatched(2001))
        vm.saveEpisodePlaybackProgress(2102, 1_320_000, 2_640_000)
        back()
        waitFor("50%")
        // Half of episode 2102 is saved (1320000 of 2640000 ms, 50 %), which counts as started but
        // not watched.
        waitFor("Temporada 1 — 0/2 vistos, 1 iniciados")
        assertEquals(1_320_000L, vm.episodeResumePosition(2102))
        click("VOLTAR")
        waitFor("A ver")
    }
}
