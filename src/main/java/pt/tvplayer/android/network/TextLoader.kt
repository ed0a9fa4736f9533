package pt.tvplayer.android.network

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain GET downloads over HttpURLConnection. Redirects are followed by hand, so a jump from http
 * to https is followed too; any answer outside 2xx throws IOException naming the HTTP code.
 */
object TextLoader {
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val MAX_REDIRECTS = 5

    fun load(url: String): String =
        open(url) { input -> input.bufferedReader(Charsets.UTF_8).use { it.readText() } }

    /**
     * Writes to a temporary file beside target and renames it only once the body is complete, so
     * a failed download leaves an earlier target untouched.
     */
    fun downloadToFile(url: String, target: File) {
        target.parentFile?.mkdirs()
        val temp = File(target.path + ".part")
        try {
            open(url) { input -> temp.outputStream().use { input.copyTo(it) } }
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
            }
        } finally {
            temp.delete()
        }
    }

    private fun <T> open(url: String, read: (InputStream) -> T): T {
        var current = URL(url)
        repeat(MAX_REDIRECTS + 1) {
            val conn = (current.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = false
                requestMethod = "GET"
                setRequestProperty("User-Agent", "NETSAT-Player/2.2 AndroidTV")
                setRequestProperty("Accept", "*/*")
            }
            try {
                val code = conn.responseCode
                val location = conn.getHeaderField("Location")
                if (code in 300..399 && !location.isNullOrBlank()) {
                    // The Location may be relative, so it is resolved against the current URL.
                    current = URL(current, location)
                    return@repeat
                }
                if (code !in 200..299) throw IOException("HTTP $code: $current")
                return conn.inputStream.use(read)
            } finally {
                conn.disconnect()
            }
        }
        throw IOException("Too many redirects: $url")
    }
}
