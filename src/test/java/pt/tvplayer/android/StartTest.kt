/*
 * Checks a plain start. The home menu entries must appear, the internal list and the device sync
 * must be requested, and the list's channels must load. The update manifest must be fetched
 * without any update being offered.
 */
package pt.tvplayer.android

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startReachesHomeWithInternalListAndPanelSync() {
        startAtHome()
        for (entry in listOf("Guia", "Catch-up", "Filmes", "Séries", "Contas", "Definições")) waitFor(entry)
        waitUntil { requested("/files/internal.m3u") && requested("device.php") }
        waitUntil { vm.channels.isNotEmpty() }
        assertTrue(vm.channels.any { it.name == "TV Sol" })
        // The shipped manifest is not newer than the app, so no update is offered.
        assertTrue(requested("/update.json"))
        assertTrue(compose.onAllNodesWithText("ATUALIZAR").fetchSemanticsNodes().isEmpty())
    }
}
