/*
 * Builds a config, asks the library for a native ad and, once the load succeeds, adds a player
 * view for that ad to a bare FrameLayout used as the content view. Each player callback appends
 * its name to callbacks in the order it arrives, so a test can read the sequence back. A load
 * failure is only printed.
 */
package kr.co.dorlaro.coviad.example

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import kr.co.dorlaro.coviad.CoviAd
import kr.co.dorlaro.coviad.CoviConfig
import kr.co.dorlaro.coviad.CoviNativeAd
import kr.co.dorlaro.coviad.vast.model.VastAd
import kr.co.dorlaro.coviad.vast.model.VastAdError
import kr.co.dorlaro.coviad.view.CoviAdPlayerView

/** The host app's part: load an ad and play it in a CoviAdPlayerView. */
class ExampleActivity : AppCompatActivity() {
    /**
     * Filled on the main looper by the listener below; ExampleLauncher polls it for onVideoStarted
     * and onVideoEnded, so the names must match what it waits for.
     */
    val callbacks = mutableListOf<String>()

    private fun callback(name: String) {
        callbacks += name
        println("callback: $name")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)

        // CoviAd.createNativeAd throws CoviException unless the config satisfies allSatisfy, which
        // needs type, pcode, category and playtype; atp is also the builder's default playtype.
        val config = CoviConfig.Builder().type("dev").pcode("example-pcode").category("game").playtype("atp").build()
        CoviAd.createNativeAd(config).loadAd(object : CoviNativeAd.LoadListener {
            override fun onLoadSuccess(vastAd: VastAd) {
                val adView = CoviAdPlayerView(this@ExampleActivity)
                adView.setVastAd(vastAd)
                adView.enableMeasureViewHeight()
                adView.setAdListener(object : CoviAdPlayerView.AdListener {
                    override fun onVideoStarted() = callback("onVideoStarted")
                    override fun onResume() = callback("onResume")
                    override fun onPause() = callback("onPause")
                    override fun onReplay() = callback("onReplay")
                    override fun onVideoEnded() = callback("onVideoEnded")
                    override fun onLanding() = callback("onLanding")
                    override fun onError() = callback("onError")
                    override fun onReadyToPlay() = callback("onReadyToPlay")
                })
                container.addView(adView)
            }

            override fun onLoadFailure(adError: VastAdError) {
                println("load failed: $adError")
            }
        })
    }
}
