/*
 * Serves a newer update manifest from a temporary folder through a rule that runs before the app
 * starts, then checks that the home screen offers the update with its notes.
 */
package pt.tvplayer.android

import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import pt.tvplayer.stubs.UpdateStandIn

class UpdateTest : AppTest() {
    /** A manifest with a newer versionCode than the app's 1, served before the activity starts. */
    @get:Rule(order = 0)
    val newerUpdate = object : ExternalResource() {
        private lateinit var server: UpdateStandIn
        private var previous: String? = null

        override fun before() {
            standIns
            val dir = Files.createTempDirectory("update")
            Files.writeString(
                dir.resolve("update.json"),
                """{"versionCode":2,"versionName":"2.0","apkUrl":"https://updates.example/app/2.apk","mandatory":false,"notes":"Novidades."}"""
            )
            server = UpdateStandIn.start(dir, 0)
            previous = System.getProperty("tvplayer.updateUrl")
            // The app reads tvplayer.updateUrl, so pointing that property at this server makes the
            // manifest above the one the app offers.
            System.setProperty("tvplayer.updateUrl", server.updateUrl())
        }

        override fun after() {
            // The !! needs tvplayer.updateUrl to have been set before the rule ran; putting it
            // back restores the earlier value for later tests.
            System.setProperty("tvplayer.updateUrl", previous!!)
            server.stop()
        }
    }

    @Test
    fun newerVersionIsOffered() {
        waitFor("ATUALIZAR", timeoutMs = 20_000)
        waitFor("Novidades.", substring = true)
    }
}
