package pt.tvplayer.android

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.network.XtreamAuth

/**
 * The README's run command: the app started against the stand-ins, with the IPTV stand-in's demo
 * account saved as a list, printing what HOME shows. Not a test; the plain test command leaves
 * it out.
 */
class AppRun : AppTest() {
    @get:Rule(order = 0)
    val savedList = object : ExternalResource() {
        override fun before() {
            val base = standIns.iptv.baseUrl()
            LocalRepository(ApplicationProvider.getApplicationContext()).saveXtreamProfile(
                "Demo", XtreamAuth.playlistUrl(base, "demo", "demo"), "", base, "demo", "demo"
            )
        }
    }

    @Test
    fun run() {
        startAtHome()
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
