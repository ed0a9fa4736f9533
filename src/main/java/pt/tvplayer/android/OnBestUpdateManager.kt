/*
 * Checks a JSON update manifest for a newer build, downloads the APK through the system
 * DownloadManager and then opens the installer. check runs on the IO dispatcher and returns
 * OnBestUpdateInfo only when the remote versionCode is higher than the installed one and the APK
 * link is https. startDownload either begins the download or, when the app may not install
 * packages, stores the request in pendingInfo and pendingCallback and opens the settings screen;
 * resumePending must be called afterwards to continue. A background thread polls the download
 * every 350 ms and posts OnBestDownloadState values on the UI thread, while downloadRunning stops
 * a second download from starting.
 */
package pt.tvplayer.android

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object OnBestUpdateManager {
    /**
     * Read from BuildConfig on every access rather than stored.
     */
    val UPDATE_URL get() = BuildConfig.UPDATE_URL
    /**
     * Volatile because the polling thread clears it while the UI thread reads and sets it. It is
     * true from the enqueue attempt until success, failure or the download row disappearing.
     */
    @Volatile private var downloadRunning = false
    /**
     * Set only while waiting for install permission; resumePending consumes it together with
     * pendingCallback.
     */
    private var pendingInfo: OnBestUpdateInfo? = null
    private var pendingCallback: ((OnBestDownloadState) -> Unit)? = null

    /**
     * Any network, parsing or package lookup failure yields null, so callers cannot tell an error
     * apart from no update.
     */
    suspend fun check(context: Context): OnBestUpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            // Timestamp parameter defeats any intermediate caching of the update manifest
            val separator = if (UPDATE_URL.contains("?")) "&" else "?"
            // For example, a URL that already has a query gets "&_=" plus the current millis
            // appended instead of "?".
            val url = URL(UPDATE_URL + separator + "_=" + System.currentTimeMillis())
            val conn = (url.openConnection() as HttpURLConnection).apply {
                // Connect and read timeouts of 3.5 s each bound how long the check can stall.
                connectTimeout = 3500; readTimeout = 3500; useCaches = false
                setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            try {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                // A missing versionCode reads as 0, so it offers no update against any positive
                // installed code.
                val remoteCode = json.optInt("versionCode", 0)
                // API 28 added longVersionCode; older releases have only the deprecated int
                // versionCode.
                val localCode = if (Build.VERSION.SDK_INT >= 28) {
                    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                }
                val apkUrl = json.optString("apkUrl", "").trim()
                // Example: remote 42 and local 41 with an https link gives an update; an http link
                // or equal codes give null.
                if (remoteCode > localCode && apkUrl.isNotBlank() && isHttpsUrl(apkUrl)) {
                    // versionName falls back to the code as text, such as "42", and mandatory
                    // defaults to false.
                    OnBestUpdateInfo(remoteCode, json.optString("versionName", remoteCode.toString()), apkUrl, json.optBoolean("mandatory", false), json.optString("notes", ""))
                } else null
            } finally { conn.disconnect() }
        }.getOrNull()
    }

    fun startDownload(activity: Activity, info: OnBestUpdateInfo, onState: (OnBestDownloadState) -> Unit) {
        // Returns without calling the callback while a download is already running.
        if (downloadRunning) return
        // From API 26, installing an APK needs the user to allow this app as an install source.
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            // Remember the request so it can continue once the user grants install permission
            pendingInfo = info
            pendingCallback = onState
            onState(OnBestDownloadState(true, 0, "Autorize a instalação. A transferência continuará automaticamente.", false))
            // Opens this app's page in the unknown-sources settings; nothing here waits for the
            // result.
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName)))
            return
        }
        beginDownload(activity, info, onState)
    }

    /**
     * A missing scheme is null, and Kotlin's nullable String equals then returns false.
     */
    private fun isHttpsUrl(value: String): Boolean =
        Uri.parse(value).scheme.equals("https", ignoreCase = true)

    /**
     * Does nothing if no request is stored or permission is still missing, and keeps the stored
     * request for a later call.
     */
    fun resumePending(activity: Activity) {
        val info = pendingInfo ?: return
        val callback = pendingCallback ?: return
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) return
        // Cleared before starting, so a repeated call cannot start the same request twice.
        pendingInfo = null; pendingCallback = null
        beginDownload(activity, info, callback)
    }

    private fun beginDownload(activity: Activity, info: OnBestUpdateInfo, onState: (OnBestDownloadState) -> Unit) {
        // Checked again because resumePending reaches this point without passing startDownload's
        // guard.
        if (downloadRunning) return
        downloadRunning = true
        activity.runOnUiThread { onState(OnBestDownloadState(true, 0, "A iniciar transferência...", false)) }
        val dir = activity.getExternalFilesDir("updates")
        // The name depends only on versionName, so any earlier file for the same version is
        // deleted first to free the path.
        val apkName = "OnBest-" + info.versionName + ".apk"
        if (dir != null) runCatching { File(dir, apkName).delete() }
        val request = DownloadManager.Request(Uri.parse(info.apkUrl)).apply {
            setTitle("OnBest " + info.versionName)
            setDescription("A descarregar atualização...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setMimeType("application/vnd.android.package-archive")
            setAllowedOverMetered(true); setAllowedOverRoaming(true)
            // Writes into the app-specific external "updates" folder, the same folder cleared
            // above.
            setDestinationInExternalFilesDir(activity, "updates", apkName)
        }
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val enqueue = runCatching {
            // require throws on a non-https link, which is then reported in the same way as an
            // enqueue failure.
            require(isHttpsUrl(info.apkUrl))
            dm.enqueue(request)
        }
        if (enqueue.isFailure) {
            // Cleared so that a later attempt can start.
            downloadRunning = false
            activity.runOnUiThread { onState(OnBestDownloadState(false, 0, "Não foi possível iniciar a transferência.", true)) }
            return
        }
        val downloadId = enqueue.getOrThrow()
        // Poll the download manager until the download finishes, fails or disappears
        Thread {
            // Starting at -1 makes sure the first running poll is reported, even at 0%.
            var lastProgress = -1
            while (true) {
                val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
                cursor.use {
                    // No row means the download no longer exists; the flag is cleared and no final
                    // state is sent.
                    if (!it.moveToFirst()) { downloadRunning = false; return@Thread }
                    val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // Example: 3,500,000 of 7,000,000 bytes gives 50; an unknown total of -1 gives
                    // 0.
                    val progress = if (total > 0) ((downloaded * 100L) / total).toInt().coerceIn(0, 100) else 0
                    // Only running downloads whose percentage changed are reported, so the UI is
                    // not posted to on every 350 ms poll.
                    if (progress != lastProgress && status == DownloadManager.STATUS_RUNNING) {
                        lastProgress = progress
                        activity.runOnUiThread { onState(OnBestDownloadState(true, progress, if (progress > 0) "A transferir... " + progress + "%" else "A transferir...", false)) }
                    }
                    when (status) {
                        // Pending and paused states are sent again on every poll, whether or not
                        // they changed.
                        DownloadManager.STATUS_PENDING -> activity.runOnUiThread { onState(OnBestDownloadState(true, progress, "A preparar transferência...", false)) }
                        DownloadManager.STATUS_PAUSED -> activity.runOnUiThread { onState(OnBestDownloadState(true, progress, "Transferência em espera...", false)) }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            downloadRunning = false
                            // The URI is fetched on the polling thread before posting, so the UI
                            // lambda gets it ready.
                            val uri = dm.getUriForDownloadedFile(downloadId)
                            // The read grant lets the installer open the content URI. If the URI
                            // is null, the final state is still sent but no installer opens.
                            activity.runOnUiThread { onState(OnBestDownloadState(false, 100, "Transferência concluída. A abrir instalação...", false)); if (uri != null) activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            return@Thread
                        }
                        DownloadManager.STATUS_FAILED -> {
                            downloadRunning = false
                            activity.runOnUiThread { onState(OnBestDownloadState(false, progress, "Falha na transferência. Tente novamente.", true)) }
                            return@Thread
                        }
                    }
                }
                // The sleep runs after use has closed this poll's cursor.
                Thread.sleep(350)
            }
        }.start()
    }
}
