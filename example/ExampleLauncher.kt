/*
 * Runs ExampleActivity under Robolectric against a local AdServer. The server answers the config,
 * VAST, media and thumbnail paths from files in the example folder, with {base} in the text files
 * replaced by the plain server's address. The test waits for playback to start, moves the main
 * looper's clock forward, then waits for the end callback and the completion and thumbnail
 * requests before it prints the callbacks and the paths the server recorded.
 */
package kr.co.dorlaro.coviad.example

import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.logging.Level
import java.util.logging.Logger
import kr.co.dorlaro.coviad.AdServer
import kr.co.dorlaro.coviad.until
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example under Robolectric (the host): serves the ad in example/ from a local ad server, starts
 * ExampleActivity, lets the ad play to its end and prints what the server received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        AdServer().use { server ->
            val dir = File("example")
            fun text(name: String) = File(dir, name).readText().replace("{base}", server.base)
            fun bytes(name: String) = MockResponse().setBody(Buffer().write(File(dir, name).readBytes()))
            server.serve("/vast-cfg/config", text("config.json"))
            server.serve("/vast.xml", text("vast.xml"))
            server.routes["/media.mp4"] = bytes("media.mp4")
            server.routes["/thumbnail.png"] = bytes("thumbnail.png")

            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            until { "onVideoStarted" in activity.callbacks }
            // Sixteen one-second idles advance Robolectric's paused clock so that playback time
            // passes; until alone only runs work that is already due.
            repeat(16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
            until { "onVideoEnded" in activity.callbacks && server.paths().containsAll(listOf("/complete", "/thumbnail.png")) }
            println("callbacks in order: ${activity.callbacks}")
            println("the ad server received: ${server.paths()}")
        }
    }
}
