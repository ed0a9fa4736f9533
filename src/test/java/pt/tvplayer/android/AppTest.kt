package pt.tvplayer.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.tvplayer.android.ui.TVPlayerViewModel
import pt.tvplayer.stubs.StandIn
import pt.tvplayer.stubs.StandIns

/**
 * Starts MainActivity under Robolectric against the stand-ins in stubs/ (started once, before
 * the first activity, and pointed at through the app's settings).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
abstract class AppTest {
    companion object {
        val standIns: StandIns by lazy { StandIns.startAndConfigure(StandIns.dataDir()) }
    }

    /**
     * Robolectric gives each test a new Application, but androidx keeps the first one in its
     * static AndroidViewModelFactory; without this, every view model would read the first
     * test's saved data.
     */
    @get:Rule(order = 0)
    val freshViewModelFactory = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }
                .set(null, null)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val vm: TVPlayerViewModel
        get() = ViewModelProvider(compose.activity)[TVPlayerViewModel::class.java]

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) {
        try {
            compose.waitUntil(timeoutMs) {
                compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            throw AssertionError("\"$text\" not shown; the screen:\n" + compose.onRoot().printToString(Int.MAX_VALUE), e)
        }
    }

    fun waitUntil(timeoutMs: Long = 30_000, state: () -> String = { "" }, condition: () -> Boolean) {
        try {
            compose.waitUntil(timeoutMs) { condition() }
        } catch (e: Throwable) {
            throw AssertionError("condition not met: ${state()} screen=${vm.screen} message=${vm.message}", e)
        }
    }

    fun type(label: String, text: String) {
        waitFor(label)
        compose.onAllNodesWithText(label)[0].apply {
            performTextClearance()
            performTextInput(text)
        }
    }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring = substring)[0].apply {
            runCatching { performScrollTo() }
            performClick()
        }
        compose.waitForIdle()
    }

    /**
     * Clicks [entry] until [expected] shows: a list that finishes loading after the start may
     * bring the app back to HOME once.
     */
    fun open(entry: String, expected: String) {
        repeat(8) {
            click(entry)
            try {
                compose.waitUntil(3_000) {
                    compose.onAllNodesWithText(expected).fetchSemanticsNodes().isNotEmpty()
                }
                return
            } catch (_: Throwable) {
            }
        }
        waitFor(expected)
    }

    /**
     * HOME after the splash, once the start has settled: the internal list loads at start and
     * again when the panel answers not registered, and each load ends on HOME; so this waits
     * until no further load is asked for.
     */
    fun startAtHome() {
        waitFor("Live TV", timeoutMs = 30_000)
        val internalLoads = { newRequests(standIns.iptv, 0).count { it.contains("/files/internal.m3u") } }
        waitUntil(state = { "internal loads=${internalLoads()} panel=${vm.remotePanelStatus} ${vm.remotePanelDiagnostic}" }) {
            internalLoads() >= 1 && vm.remotePanelCheckCompleted && vm.channels.isNotEmpty()
        }
        var seen = -1
        repeat(10) {
            if (seen == internalLoads()) return
            seen = internalLoads()
            // The main looper is idled all along, so a load's steps on it run while this waits.
            repeat(150) {
                Thread.sleep(10)
                compose.waitForIdle()
            }
        }
    }

    /**
     * From the start, the IPTV stand-in's demo account is tested, saved as an extra Xtream server
     * and opened through the accounts screen; waits for its channels, movies and series.
     */
    fun openSavedXtreamList() {
        startAtHome()
        open("Contas", "ENTRAR")
        type("Servidor (http://...)", standIns.iptv.baseUrl())
        type("Utilizador Xtream", "demo")
        type("Password Xtream", "demo")
        type("Nome", "Servidor teste")
        click("TESTAR")
        waitFor("Ligação válida", substring = true)
        click("GUARDAR SERVIDOR")
        waitUntil { vm.m3uProfiles.any { it.name == "Servidor teste" } }
        click("ABRIR")
        waitUntil { vm.channels.any { it.name == "Notícias 24" } && vm.vodItems.size == 4 && vm.seriesItems.size == 2 }
    }

    /** Requests the stand-ins received since this test's activity was created. */
    private val requestsBefore = listOf(standIns.iptv, standIns.onBest, standIns.update).map { it.requests().size }

    private fun newRequests(server: StandIn, index: Int) = server.requests().drop(requestsBefore[index])

    fun requested(part: String): Boolean =
        listOf(standIns.iptv, standIns.onBest, standIns.update).withIndex()
            .any { (index, server) -> newRequests(server, index).any { it.contains(part) } }
}