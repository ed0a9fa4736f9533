package pt.tvplayer.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import pt.tvplayer.android.data.Channel

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private var sessionUsername: String = ""

    /**
     * Builds the catch-up diagnostic report for a channel: writes the header, runs the timed
     * EPG fetches and parses, and stores the report text.
     */
    private fun runCatchupDiagnostics(channel: Channel) {
        val base = loggedInServer

        val header = buildString {
            appendLine("DIAGNÓSTICO CATCH UP")
            appendLine("Canal: ${channel.name}")
            appendLine("stream_id: ${channel.streamId}")
            appendLine("tvg_id: ${channel.tvgId.ifBlank { "(vazio)" }}")
            appendLine("tv_archive: ${if (channel.catchupEnabled) "1 / ativo" else "0 / inativo"}")
            appendLine("tv_archive_duration: ${channel.archiveDays}")
            appendLine("Servidor: ${base?.substringBefore("://") ?: "(sem sessão)"}://***")
            appendLine("A testar endpoints...")
        }
        catchupDiagnosticText = header

        // Without a server, username and positive stream_id no request is made. The report keeps
        // the header plus this reason.
        if (base.isNullOrBlank() || sessionUsername.isBlank() || channel.streamId <= 0) {
            catchupDiagnosticText += "\nNão é possível testar: falta servidor/sessão/stream_id."
            return
        }

        viewModelScope.launch {
            val sb = StringBuilder(catchupDiagnosticText)

            sb.appendLine()
            sb.appendLine("--- EPG completo ---")
            // withTimeoutOrNull yields null when the 6000 ms limit passes, which is reported as a
            // timeout. The "6 s" text must match this value.
            val fullRaw = withTimeoutOrNull(6000L) { fetchFullEpg(base, channel) }
            when {
                fullRaw == null -> sb.appendLine("TIMEOUT após 6 s")
                // A response starting with "__ERROR__:" carries an error message rather than EPG
                // data. It is printed without the prefix.
                fullRaw.startsWith("__ERROR__:") -> sb.appendLine(fullRaw.removePrefix("__ERROR__:"))
                else -> {
                    sb.appendLine("Resposta: ${fullRaw.length} caracteres")
                    sb.appendLine(jsonShapeSummary(fullRaw))
                    sb.appendLine()
                    sb.appendLine(firstEpgListingSummary(fullRaw))
                    sb.appendLine()

                    // A parse failure is recorded as zero programmes, so the rest of the report
                    // still runs.
                    val parsed = runCatching { withContext(Dispatchers.Default) { parseFullEpg(fullRaw, channel) } }
                        .getOrDefault(emptyList())
                    sb.appendLine("Programas interpretados: ${parsed.size}")
                    sb.appendLine("has_archive=true: ${parsed.count { it.hasArchive == true }} | false: ${parsed.count { it.hasArchive == false }}")
                }
            }
            // Publishes the full-EPG section before the short EPG request starts, so partial
            // results show while the second fetch is still running.
            catchupDiagnosticText = sb.toString()

            sb.appendLine()
            sb.appendLine("--- Short EPG ---")
            val shortRaw = withTimeoutOrNull(6000L) { fetchShortEpg(base, channel) }
            when {
                shortRaw == null -> sb.appendLine("TIMEOUT após 6 s")
                shortRaw.startsWith("__ERROR__:") -> sb.appendLine(shortRaw.removePrefix("__ERROR__:"))
                else -> {
                    sb.appendLine("Resposta: ${shortRaw.length} caracteres")
                    sb.appendLine(jsonShapeSummary(shortRaw))
                    sb.appendLine()
                    sb.appendLine(firstEpgListingSummary(shortRaw))
                    sb.appendLine()

                    val parsed = runCatching { withContext(Dispatchers.Default) { parseShortEpg(shortRaw, channel) } }
                        .getOrDefault(emptyList())
                    sb.appendLine("Programas interpretados: ${parsed.size}")
                }
            }

            sb.appendLine()
            sb.appendLine("--- EPG local/cache ---")
            val localPrevious = cachedPreviousProgrammesForChannel(channel)
            sb.appendLine("Programas anteriores em memória: ${localPrevious.size}")
            val cachedXml = withContext(Dispatchers.IO) { loadCachedXml() }
            sb.appendLine("XMLTV guardado: ${if (cachedXml.isBlank()) "NÃO" else "SIM (${cachedXml.length} caracteres)"}")
            // XMLTV parsing runs only when a non-blank cache was loaded.
            if (!cachedXml.isBlank()) {
                val fromXml = runCatching {
                    withContext(Dispatchers.Default) {
                        parseFromXml(channel, cachedXml)
                    }
                }.getOrDefault(emptyList())
                sb.appendLine("Programas anteriores encontrados no XMLTV: ${fromXml.size}")
            }

            sb.appendLine()
            sb.appendLine("--- URL de arquivo ---")
            // USER and PASS stay literal placeholders, so credentials never enter the report text.
            sb.appendLine("Formato principal: /timeshift/USER/PASS/DURAÇÃO/INÍCIO/${channel.streamId}.ts")
            sb.appendLine("Formato alternativo 1: /streaming/timeshift.php?...stream=${channel.streamId}&start=...")
            sb.appendLine("Formato alternativo 2: /timeshifts/USER/PASS/DURAÇÃO/${channel.streamId}/INÍCIO.ts")
            sb.appendLine("Credenciais ocultadas neste relatório.")

            catchupDiagnosticText = sb.toString()
        }
    }

}
