package pt.tvplayer.android.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.tvplayer.android.BuildConfig

/**
 * Checks the network type, whether the primary server answers (and how fast) and records the time
 * of the check, writing each result into the Settings screen's state holders.
 */
internal suspend fun testOnBestConnection(
    context: Context,
    model: TVPlayerViewModel,
    connectionChecking: MutableState<Boolean>,
    internetConnected: MutableState<Boolean>,
    connectionType: MutableState<String>,
    serverConnected: MutableState<Boolean>,
    serverLatencyMs: MutableLongState,
    lastConnectionCheck: MutableState<String>,
) {
    connectionChecking.value = true
    try {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val caps = runCatching { manager?.getNetworkCapabilities(manager.activeNetwork) }.getOrNull()
        connectionType.value = when {
            caps == null -> "Sem rede"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Cabo (Ethernet)"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Dados móveis"
            else -> "Outra"
        }
        // The server the session is using is tried first, then the first two primary servers.
        val servers = (listOfNotNull(model.loggedInServer) +
            BuildConfig.SERVERS.split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(2)).distinct()
        var latency = -1L
        withContext(Dispatchers.IO) {
            for (server in servers) {
                val started = System.nanoTime()
                val answered = runCatching {
                    val connection = URL(server).openConnection() as HttpURLConnection
                    connection.connectTimeout = 4_000
                    connection.readTimeout = 4_000
                    try { connection.responseCode > 0 } finally { connection.disconnect() }
                }.getOrDefault(false)
                if (answered) { latency = (System.nanoTime() - started) / 1_000_000L; break }
            }
        }
        serverConnected.value = latency >= 0
        serverLatencyMs.longValue = latency.coerceAtLeast(0L)
        // A server that answered proves the internet is reachable even when no network is reported.
        internetConnected.value = serverConnected.value ||
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        lastConnectionCheck.value = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())
    } finally {
        connectionChecking.value = false
    }
}
