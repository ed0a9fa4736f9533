package pt.tvplayer.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.tvplayer.android.ui.TVPlayerViewModel
import pt.tvplayer.stubs.StandIns

/**
 * Starts MainActivity under Robolectric against the stand-ins in stubs/ (started once, before
 * the first activity, and pointed at through the app's settings).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val standIns: StandIns by lazy { StandIns.startAndConfigure(StandIns.dataDir()) }
    }

    init {
        standIns
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val vm: TVPlayerViewModel
        get() = ViewModelProvider(compose.activity)[TVPlayerViewModel::class.java]

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        compose.waitUntil(timeoutMs) { condition() }
    }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring = substring)[0].apply {
            runCatching { performScrollTo() }
            performClick()
        }
        compose.waitForIdle()
    }

    fun startAtHome() = waitFor("Live TV", timeoutMs = 20_000)

    fun requested(part: String): Boolean =
        (standIns.iptv.requests() + standIns.onBest.requests() + standIns.update.requests()).any { it.contains(part) }
}
