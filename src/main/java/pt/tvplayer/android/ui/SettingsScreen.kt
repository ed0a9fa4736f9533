package pt.tvplayer.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Settings, shown over HOME: sleep timer, parental control, EPG, remote management, connection, account, cache. */
@Composable
internal fun SettingsScreen(vm: TVPlayerViewModel, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var parentalText by remember { mutableStateOf("") }
    var epgUrl by remember { mutableStateOf(vm.globalEpgUrl) }
    var cacheText by remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    val internet = remember { mutableStateOf(false) }
    val type = remember { mutableStateOf("") }
    val server = remember { mutableStateOf(false) }
    val latency = remember { mutableLongStateOf(0L) }
    val lastCheck = remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SetupTitle("Definições")
        SetupButton("FECHAR", focusFirst = true, onClick = onClose)
        vm.message?.let { Text(it, color = MaterialTheme.colorScheme.tertiary) }

        SetupHeading("Temporizador")
        val seconds = vm.sleepTimerRemainingSeconds
        Text("Atual: ${vm.sleepTimerLabel()} • restam %d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60))
        listOf(30, 60, 90, 120, 240, 0).chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { minutes ->
                    SetupButton(if (minutes == 0) "AUTOMÁTICO" else "$minutes MIN") { vm.setSleepTimer(minutes) }
                }
            }
        }

        SetupHeading("Controlo parental")
        SetupField("PIN parental", pin, digits = true) { pin = it.filter(Char::isDigit).take(4) }
        SetupField("Novo PIN", newPin, digits = true) { newPin = it.filter(Char::isDigit).take(4) }
        SetupField("Confirmar novo PIN", confirmPin, digits = true) { confirmPin = it.filter(Char::isDigit).take(4) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SetupButton("VERIFICAR PIN") { parentalText = if (vm.verifyParentalPin(pin)) "PIN correto." else "PIN incorreto." }
            SetupButton("ALTERAR PIN") { parentalText = vm.setParentalPin(pin, newPin, confirmPin) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SetupButton("REMOVER PIN") {
                parentalText = if (vm.removeParentalPin(pin)) "PIN parental removido." else "O PIN parental é fixo e não pode ser removido."
            }
            SetupButton("BLOQUEAR") { vm.lockParentalSession(); parentalText = "Conteúdos +18 bloqueados." }
        }
        if (parentalText.isNotBlank()) Text(parentalText)

        SetupHeading("EPG global")
        SetupField("URL EPG (XMLTV)", epgUrl) { epgUrl = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SetupButton("GUARDAR EPG") { vm.saveGlobalEpgUrl(epgUrl) }
            SetupButton("RECARREGAR EPG", enabled = !vm.globalEpgLoading) { vm.loadGlobalEpg() }
        }
        if (vm.globalEpgLoading) Text("A carregar EPG global...")

        SetupHeading("Gestão remota")
        Text("Estado: ${vm.remotePanelStatus}")
        Text("Diagnóstico: ${vm.remotePanelDiagnostic}")
        Text("Validade: ${vm.remoteServiceExpiryLabel}" + (vm.remoteServiceDaysRemaining?.let { " ($it dias)" } ?: ""))
        Text("Lista remota: ${vm.remotePlaylistName.orEmpty().ifBlank { "—" }}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SetupButton("SINCRONIZAR") { vm.syncRemotePanel() }
            if (vm.remoteManagementEnabled) SetupButton("DESLIGAR GESTÃO REMOTA") { vm.disconnectRemoteManagement() }
            else SetupButton("LIGAR GESTÃO REMOTA") { vm.reconnectRemoteManagement() }
        }

        SetupHeading("Teste de ligação")
        SetupButton("TESTAR LIGAÇÃO", enabled = !checking.value) {
            scope.launch { settingsConnectionTest(context, vm, checking, internet, type, server, latency, lastCheck) }
        }
        if (checking.value) Text("A testar...")
        if (lastCheck.value.isNotBlank()) {
            Text("Internet: ${if (internet.value) "LIGADA" else "SEM LIGAÇÃO"} • ${type.value}")
            Text("Servidor: " + if (server.value) "LIGADO (${latency.longValue} ms)" else "SEM RESPOSTA")
            Text("Última verificação: ${lastCheck.value}")
        }

        SetupHeading("Conta")
        Text("Validade da conta: ${vm.accountExpiryText()}")
        Text("Ativação do dispositivo: ${vm.deviceActivationStatusText()}")
        Text("Código do dispositivo: ${vm.deviceActivationCode}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SetupButton("TERMINAR SESSÃO") { onClose(); vm.logout() }
            SetupButton("ESCOLHER ACESSO") { onClose(); vm.openAccessSelectionFromSettings() }
        }
        SetupButton("RECARREGAR LISTA") { vm.loadFromUrl() }

        SetupHeading("Cache")
        SetupButton("LIMPAR CACHE") {
            vm.clearAppCache { ok, error -> cacheText = if (ok) "Cache limpa." else error.orEmpty() }
        }
        if (cacheText.isNotBlank()) Text(cacheText)
    }
}

