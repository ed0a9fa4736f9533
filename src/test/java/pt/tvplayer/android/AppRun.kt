package pt.tvplayer.android

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/**
 * The README's run command: the app started against the stand-ins, printing what HOME shows.
 * Not a test; the plain test command leaves it out.
 */
class AppRun : AppTest() {
    @Test
    fun run() {
        startAtHome()
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
