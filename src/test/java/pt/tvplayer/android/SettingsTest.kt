/*
 * Checks the settings screen: each test opens it from HOME through openSettings, presses one of
 * its buttons, and waits for the message or the vm state that follows.
 */
package pt.tvplayer.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pt.tvplayer.android.data.Screen

class SettingsTest : AppTest() {
    private fun openSettings() {
        startAtHome()
        open("Definições", "FECHAR")
    }

    @Test
    fun sleepTimerCountsDownAndUnknownValuesFallBackToAutomatic() {
        openSettings()
        click("30 MIN")
        waitFor("Atual: 30 MIN", substring = true)
        // 30 minutes is 1800 s, so any remaining count from 1 to 1800 shows the timer is running.
        waitUntil { vm.sleepTimerRemainingSeconds in 1..1800 }
        compose.runOnUiThread { vm.setSleepTimer(45) }
        // 45 is not one of the offered values, so the label falls back to automatic, shown with
        // 240 minutes.
        assertEquals("AUTOMÁTICO • 240 MIN", vm.sleepTimerLabel())
    }

    @Test
    fun fixedParentalPinIsAcceptedAndAnotherRefused() {
        openSettings()
        type("PIN parental", "1234")
        click("VERIFICAR PIN")
        waitFor("PIN incorreto.")
        type("PIN parental", "5555")
        click("VERIFICAR PIN")
        waitFor("PIN correto.")
    }

    @Test
    fun globalEpgLoadsXmltvAndRejectsOtherText() {
        openSettings()
        // guide.xml is served as XMLTV and must load, while internal.m3u is a playlist and must be
        // refused.
        type("URL EPG (XMLTV)", standIns.iptv.fileUrl("guide.xml"))
        click("GUARDAR EPG")
        waitUntil { vm.message.orEmpty().contains("programas EPG carregados") }
        assertTrue(vm.epg.isNotEmpty())
        type("URL EPG (XMLTV)", standIns.iptv.fileUrl("internal.m3u"))
        click("GUARDAR EPG")
        waitUntil { vm.message.orEmpty().startsWith("Erro EPG: A URL não devolveu XMLTV válido") }
    }

    @Test
    fun remoteManagementShowsPanelRefusalAndReconnects() {
        openSettings()
        waitFor("NÃO REGISTADO", substring = true)
        // Management is switched on first if it is off, so that the DESLIGAR button exists for the
        // next click.
        if (!vm.remoteManagementEnabled) click("LIGAR GESTÃO REMOTA")
        click("DESLIGAR GESTÃO REMOTA")
        waitFor("LISTA DESLIGADA", substring = true)
        click("LIGAR GESTÃO REMOTA")
        // Once management is back on, the panel is reached again and reports the device as not
        // registered.
        waitUntil { vm.remotePanelStatus == "NÃO REGISTADO" }
    }

    @Test
    fun connectionTestReachesTheServer() {
        openSettings()
        click("TESTAR LIGAÇÃO")
        waitFor("Servidor: LIGADO", substring = true)
    }

    @Test
    fun clearCacheReportsSuccess() {
        openSettings()
        click("LIMPAR CACHE")
        waitFor("Cache limpa.")
        // The content cache goes with its files, so a cached list is not loaded again.
        vm.repo.saveCachedPlaylist("#EXTM3U")
        vm.repo.clearContentCache()
        assertEquals("", vm.repo.loadCachedPlaylist())
    }

    @Test
    fun logoutReturnsToLogin() {
        openSettings()
        click("TERMINAR SESSÃO")
        waitUntil { vm.screen == Screen.LOGIN }
        waitFor("ENTRAR")
    }
}
