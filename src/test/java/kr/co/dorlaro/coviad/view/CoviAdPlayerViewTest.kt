/*
 * Attaches a CoviAdPlayerView to a Robolectric activity, with the sample ad served by AdServer,
 * and moves playback by advancing the main looper's clock. The tests check the trackers sent, the
 * listener events, the controls and the end screen. attach applies the ad, a recording listener
 * and any extra setup before the view joins a fresh content layout, so setup always precedes
 * attachment. Views are found by type, drawable resource or scale type, not by id.
 */
package kr.co.dorlaro.coviad.view

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import java.time.Duration
import kr.co.dorlaro.coviad.AdServer
import kr.co.dorlaro.coviad.R
import kr.co.dorlaro.coviad.VERIFICATION
import kr.co.dorlaro.coviad.parse
import kr.co.dorlaro.coviad.sampleVast
import kr.co.dorlaro.coviad.until
import kr.co.dorlaro.coviad.vast.model.VastAd
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoviAdPlayerViewTest {
    class HostActivity : AppCompatActivity()

    /**
     * The sample's own thumbnail path; it is served with the same PNG as /thumbnail.png, so the
     * end screen can load either.
     */
    private val thumbnail = "/image/5009085eba402fe4ac3a13adcaea0249bd288e42"
    private val server = AdServer().apply {
        listOf("media.mp4", "thumbnail.png").forEach {
            routes["/$it"] = MockResponse().setBody(Buffer().write(javaClass.getResource("/ad/$it")!!.readBytes()))
        }
        routes[thumbnail] = routes["/thumbnail.png"]!!
    }
    private val events = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private lateinit var view: CoviAdPlayerView

    @After
    fun close() = server.close()

    /**
     * Adds a click-through to /landing and a click tracker to /click before MediaFiles, so the
     * click tests use the local server; edit then rewrites the whole XML.
     */
    private fun ad(extensions: String = "", edit: (String) -> String = { it }) = parse(edit(sampleVast(server.base, extensions)
        .replace("<MediaFiles>", "<VideoClicks><ClickThrough>${server.base}/landing</ClickThrough>" +
            "<ClickTracking>${server.base}/click</ClickTracking></VideoClicks><MediaFiles>")))

    private fun attach(ad: VastAd = ad(), height: Int = 180, setup: CoviAdPlayerView.() -> Unit = {}) {
        view = CoviAdPlayerView(activity).apply {
            setVastAd(ad)
            setAdListener(object : CoviAdPlayerView.AdListener {
                override fun onVideoStarted() { events += "started" }
                override fun onResume() { events += "resume" }
                override fun onPause() { events += "pause" }
                override fun onReplay() { events += "replay" }
                override fun onVideoEnded() { events += "ended" }
                override fun onLanding() { events += "landing" }
                override fun onError() { events += "error" }
                override fun onReadyToPlay() { events += "ready" }
            })
            setup()
        }
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(-1, height)) })
    }

    private fun play(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun sent(path: String) = server.paths().count { it.endsWith(path) }

    /**
     * Waits until each path has been requested exactly count times; on timeout, the
     * IllegalStateException from until is rethrown with the sent paths and events.
     */
    private fun untilSent(count: Int, vararg paths: String) = try {
        until { paths.all { sent(it) == count } }
    } catch (e: IllegalStateException) {
        throw AssertionError("sent ${server.paths()}, events $events")
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> views() = all(view).filterIsInstance<T>()

    /**
     * Button extends TextView, so the countdown is the one TextView that is not a Button.
     */
    private fun countdown() = views<TextView>().single { it !is Button }.text.toString()

    private fun button(drawable: Int) = views<ImageButton>().single { shadowOf(it.drawable).createdFromResId == drawable }

    private fun endScreenImage() = views<ImageView>().single { it.scaleType == ImageView.ScaleType.FIT_XY }

    private fun shown(v: View): Boolean = v.visibility == View.VISIBLE && ((v.parent as? View)?.let { shown(it) } ?: true)

    @Test
    fun autoplaysOnScreenAndSendsEachTrackerAtItsPosition() {
        attach()
        until { view.isPlaying() }
        // The countdown starts at 15 and reads 12 after 100 + 3800 ms of play.
        assertEquals("15", countdown())
        play(100)
        // At 100 ms, imp and atp are sent, but vimp is not and the last Button is hidden; both are
        // expected by the 3.9 s check.
        untilSent(1, "/imp", "/atp")
        assertEquals(0, sent("/vimp"))
        assertFalse(shown(views<Button>().last()))
        play(3800)
        untilSent(1, "/vimp", "/qtr1")
        assertEquals("12", countdown())
        assertTrue(shown(views<Button>().last()))
        // 12 s more passes the 15 s end, so the later quartiles, sec15 and the end event follow,
        // and the end screen loads the thumbnail from its path.
        play(12000)
        untilSent(1, "/qtr2", "/qtr3", "/qtr4", "/sec15")
        assertEquals(listOf("ready", "started", "ended"), events)
        assertTrue(shown(endScreenImage()))
        until { endScreenImage().drawable != null }
        assertEquals(1, sent(thumbnail))

        // replay starts at once and resends every tracker, so each count reaches 2, and the events
        // gain replay and a second ended without a second ready or started.
        view.replay()
        assertTrue(view.isPlaying())
        play(16000)
        untilSent(2, "/imp", "/atp", "/vimp", "/qtr1", "/qtr2", "/qtr3", "/qtr4", "/sec15")
        assertEquals(listOf("ready", "started", "ended", "replay", "ended"), events)
    }

    @Test
    fun clickToPlayWaitsForPlay() {
        // With ctp, the view becomes ready but stays paused, shows the play button and sends no
        // atp until play is called.
        attach { setPlaytype("ctp") }
        until { view.isReadyToPlay() }
        Thread.sleep(600)
        play(2000)
        assertFalse(view.isPlaying())
        assertTrue(shown(button(R.drawable.ic_play)))
        assertEquals(0, sent("/atp"))
        until { view.play(); view.isPlaying() }
        play(100)
        untilSent(1, "/imp", "/atp")
    }

    @Test
    fun controlsPauseMuteClickAndFollowTheHost() {
        // Turns covi_logo on so that the logo button exists for the privacy-page click below.
        attach(ad { it.replace("<NativeItem attr=\"end_card\"/>", "<NativeItem attr=\"covi_logo\">Y</NativeItem>") })
        until { view.isPlaying() }
        view.pause()
        assertFalse(view.isPlaying())
        view.play()
        assertTrue(view.isPlaying())
        assertEquals(listOf("ready", "started", "pause", "resume"), events.toList())

        // The view starts muted; when unmuted the button shows the mute drawable, and when muted
        // the unmute drawable, which is how button() finds it.
        assertEquals(0f, view.exoPlayer.volume)
        view.unmute()
        assertEquals(1f, view.exoPlayer.volume)
        button(R.drawable.mute_96x96).performClick()
        assertEquals(0f, view.exoPlayer.volume)
        view.toggleMute()
        assertEquals(1f, view.exoPlayer.volume)
        view.mute()
        assertEquals(0f, view.exoPlayer.volume)
        button(R.drawable.unmute_96x96)

        // The CTA click sends the click tracker, reports landing and starts an ACTION_VIEW intent
        // for the click-through URL.
        view.clickCtaButton()
        untilSent(1, "/click")
        assertEquals("landing", events.last())
        val landing = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${server.base}/landing", landing.action to landing.dataString)
        button(R.drawable.ic_covi_logo_black).performClick()
        assertEquals("https://files.example/info/privacy.html", shadowOf(activity).nextStartedActivity.dataString)

        // onPause pauses and mutes even after unmute, and onResume plays again; the owner's
        // lifecycle getter throws, so this onPause(owner) call passes only if it never reads it.
        view.unmute()
        view.onPause()
        assertFalse(view.isPlaying())
        assertEquals(0f, view.exoPlayer.volume)
        view.onResume()
        assertTrue(view.isPlaying())
        view.onPause(object : LifecycleOwner {
            override val lifecycle get() = throw UnsupportedOperationException()
        })
        assertFalse(view.isPlaying())

        // Detaching and reattaching must not add a second child and must keep the same player on
        // playerView.
        val host = view.parent as ViewGroup
        host.removeView(view)
        host.addView(view)
        assertEquals(1, view.childCount)
        assertEquals(view.exoPlayer, view.playerView.player)
    }

    @Test
    fun aCompletedAdShowsTheEndCardAndPlaysOnlyOnPlay() {
        // setAdCompleted(true) shows the end card at once, loaded from the end_card URL rather
        // than the thumbnail path, with the play button hidden.
        attach(ad { it.replace("<NativeItem attr=\"end_card\"/>", "<NativeItem attr=\"end_card\">${server.base}/thumbnail.png</NativeItem>") }) {
            setAdCompleted(true)
        }
        assertTrue(shown(endScreenImage()))
        until { endScreenImage().drawable != null }
        assertEquals(listOf(1, 0), listOf(sent("/thumbnail.png"), sent(thumbnail)))
        assertFalse(shown(button(R.drawable.ic_play)))

        // A zero-height view with viewability checks disabled still becomes ready and plays on
        // play().
        attach(height = 0) { enableCheckViewability(false) }
        until { view.isReadyToPlay() }
        view.play()
        assertTrue(view.isPlaying())
    }

    @Test
    fun anUnreachableMediaFileReportsAnError() {
        // The server's 404 for /missing.mp4 is expected to surface as onError, leaving the view
        // not ready.
        attach(ad { it.replace("/media.mp4", "/missing.mp4") })
        until { "error" in events }
        assertFalse(view.isReadyToPlay())
    }

    @Test
    fun openMeasurementReportsTheSessionEventsInOrder() {
        attach(ad(VERIFICATION))
        until { view.isPlaying() }
        play(15100)
        until { "ended" in events }
        // Log lines are cut at " duration" to drop that varying tail; entry 1, the session context
        // with script URL, vendor and parameters, is checked apart from the ordered list.
        val log = ShadowLog.getLogsForTag("OMID").map { it.msg.substringBefore(" duration") }
        assertTrue(log[1], log[1].contains("scripts=[url=https://verify.example/omid.js vendor=iv-key parameters=id=42]"))
        assertEquals(listOf("activate", "registerAdView true", "start", "loaded autoPlay=true position=STANDALONE", "start",
            "impressionOccurred", "firstQuartile", "midpoint", "thirdQuartile", "complete"), log.filterIndexed { i, _ -> i != 1 })

        // A verification resource that is not a URL makes attach throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException::class.java) {
            attach(ad(VERIFICATION.replace("https://verify.example/omid.js", "not a url")))
        }
    }
}
