package pt.tvplayer.android

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertTrue
import org.junit.Test
import pt.tvplayer.android.data.Screen

class AccountsTest : AppTest() {
    private fun openAccounts() {
        startAtHome()
        open("Contas", "ENTRAR")
    }

    @Test
    fun savedPrimaryProfileIsRefusedAndMarkedExpiredAtOnce() {
        startAtHome()
        // A profile kept from an earlier session: the sign-in stand-in refuses every account.
        compose.runOnUiThread { vm.repo.saveLoginProfile("demo", "demo"); vm.loginProfiles = vm.repo.loadLoginProfiles() }
        open("Contas", "ELIMINAR demo")
        click("demo")
        click("ENTRAR")
        waitFor("EXPIRADA")
        assertTrue(requested("/player_api.php?username=demo"))
        compose.runOnUiThread { vm.message = null }
        click("demo")
        waitFor("Esta conta Nordvale está expirada", substring = true)
    }

    @Test
    fun wrongActivationCodeIsRefused() {
        startAtHome()
        open("Ativar dispositivo", "ACESSO BLOQUEADO")
        type("Contrassenha (8 dígitos)", "12345678")
        click("ATIVAR")
        waitUntil { vm.activationError != null }
        waitFor(vm.activationError!!)
        assertTrue(vm.deviceActivationExpiry.isNullOrBlank())
    }

    @Test
    fun emptyLoginAsksForCredentials() {
        openAccounts()
        click("ENTRAR")
        waitFor("Introduza o utilizador e a palavra-passe.")
    }

    @Test
    fun extraXtreamServerIsTestedSavedAndOpened() {
        openSavedXtreamList()
        assertTrue(requested("action=get_live_streams") && requested("action=get_vod_streams") && requested("action=get_series"))
    }

    @Test
    fun m3uListIsPreviewedSavedAndOpenedOnlyWithItsPin() {
        openAccounts()
        type("Nome da lista", "Lista teste")
        type("URL M3U", standIns.iptv.fileUrl("list.m3u"))
        type("PIN (opcional, 4 dígitos)", "1234")
        waitFor("Categorias encontradas (3):", substring = true)
        click("GUARDAR LISTA")
        waitUntil { vm.m3uProfiles.any { it.name == "Lista teste" } }
        click("ABRIR")
        type("PIN da lista", "9999")
        click("CONFIRMAR PIN")
        waitFor("PIN incorreto.")
        assertTrue(vm.channels.none { it.name == "Canal Um" })
        compose.onAllNodesWithText("9999")[0].performTextClearance()
        type("PIN da lista", "1234")
        click("CONFIRMAR PIN")
        waitUntil { vm.channels.map { it.name } == listOf("Canal Um", "Mundo Kids", "Canal Privado") && vm.screen == Screen.HOME }
        open("Live TV", "TV em direto")
        waitFor("Canal Um", substring = true)
    }
}
