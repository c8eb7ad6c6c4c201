/*
 * Drives CoviNativeAd.loadAd end to end against AdServer. Each test serves a config JSON naming
 * the VAST and passback URLs and the vendor sources, then loads and checks the VastAd or
 * VastAdError delivered and the requests the server recorded. load blocks in awaitMain until the
 * listener sets a result. onMain swaps that result for a marker string if the callback ran off the
 * main looper, so the cast to VastAd or VastAdError then fails.
 */
package kr.co.dorlaro.coviad

import android.os.Looper
import kr.co.dorlaro.coviad.vast.model.VastAd
import kr.co.dorlaro.coviad.vast.model.VastAdError
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoviNativeAdTest {
    private val server = AdServer()
    private val builder = CoviConfig.Builder().type("dev").pcode("covi-pub").category("gametest")

    @After
    fun close() = server.close()

    /**
     * Empty strings leave a URL unset; vastSource may be a list, which JSONObject writes as a JSON
     * array, as the vendor test needs.
     */
    private fun config(vastUrl: String = "", passbackUrl: String = "", vastSource: Any = "") {
        server.serve("/vast-cfg/config", JSONObject(mapOf("vastUrl" to vastUrl, "vastPassbackUrl" to passbackUrl,
            "vastSource" to vastSource, "vastPassbackSource" to "")).toString())
    }

    private fun onMain(result: Any) = if (Looper.myLooper() == Looper.getMainLooper()) result else "off the main looper"

    private fun load(config: CoviConfig = builder.build()): Any {
        var result: Any? = null
        CoviAd.createNativeAd(config).loadAd(object : CoviNativeAd.LoadListener {
            override fun onLoadSuccess(vastAd: VastAd) {
                result = onMain(vastAd)
            }

            override fun onLoadFailure(adError: VastAdError) {
                result = onMain(adError)
            }
        })
        // awaitMain idles the main looper so that the posted callback can run, and it fails after
        // 10 s without a result.
        return awaitMain { result }
    }

    @Test
    fun loadsTheVastThatTheConfigNames() {
        config(vastUrl = "${server.base}/vast")
        server.serve("/vast", sampleVast(server.base))
        val ad = load(builder.age(30).gender("M").adid("ad-1").build()) as VastAd
        assertEquals("508", ad.adId)
        assertEquals("${server.base}/media.mp4", ad.creative.mediaFile.url)
        assertEquals(listOf("/vast-cfg/config", "/vast"), server.paths())
        // The config request carries only type, pcode, version and dty; category, age, gender and
        // adid go on the VAST request, whose device-dependent tail after d_osv is why startsWith
        // is used.
        assertEquals("/vast-cfg/config?type=dev&pcode=covi-pub&version=2&dty=a", server.requests[0].path)
        assertTrue(server.requests[1].path!!.startsWith(
            "/vast?type=dev&pcode=covi-pub&category=gametest&dty=a&browser=2&age=30&gender=M&adid=ad-1&aeft=2&d_osv="))
    }

    @Test
    fun aFailedConfigAnswerOrOneWithoutUrlsFallsBackToTheDefaultVastServer() {
        // With a 500 config answer, or with {} and no URLs, the VAST request goes to the fixed
        // beta host through the tunnel; the host check accepts either the :authority or the Host
        // header.
        server.serve("/vast-cfg/config", "", code = 500)
        server.serve("/vast/vast", sampleVast(server.base))
        assertEquals("508", (load() as VastAd).adId)
        val vastRequest = server.requests[1]
        assertEquals("vast-beta.adplatform.example", vastRequest.getHeader(":authority") ?: vastRequest.getHeader("Host"))
        assertTrue(vastRequest.path!!.startsWith("/vast/vast?type=dev&pcode=covi-pub&category=gametest&dty=a&browser=2&aeft=2&"))

        server.serve("/vast-cfg/config", "{}")
        assertEquals("508", (load() as VastAd).adId)
        assertEquals("/vast/vast", server.paths().last())
    }

    @Test
    fun aFailedRequestOrAnUnusableVastAnswerIsReported() {
        config(vastUrl = "${server.base}/vast")
        server.serve("/vast", "", code = 500)
        assertEquals("E999", (load() as VastAdError).errorCode)
        server.serve("/vast", " ")
        assertTrue((load() as VastAdError).errorMessage.contains("text가 빈 값입니다."))

        // With the https proxy at port 1, the fixed https hosts cannot be reached, and the
        // connection exception's name is expected in errorMessage; close restores the property.
        System.setProperty("https.proxyPort", "1")
        assertTrue((load() as VastAdError).errorMessage.contains("ConnectException"))
    }

    @Test
    fun anErrorAnswerMovesOnToThePassbackOrFails() {
        // An error answer sends the load on to the passback URL when one is set; without one, its
        // own code and message are reported, and an unreachable passback gives E999.
        server.serve("/vast", errorXml())
        server.serve("/passback", sampleVast(server.base))
        config(vastUrl = "${server.base}/vast", passbackUrl = "${server.base}/passback")
        assertEquals("508", (load() as VastAd).adId)

        config(vastUrl = "${server.base}/vast")
        val error = load() as VastAdError
        assertEquals("E001" to "type 값이 정의되지 않았습니다.", error.errorCode to error.errorMessage)

        config(vastUrl = "${server.base}/vast", passbackUrl = "http://127.0.0.1:1/passback")
        assertEquals("E999", (load() as VastAdError).errorCode)
    }

    @Test
    fun aMatchingVendorMovesOnToTheVendorVastOrFails() {
        // vendorA in the answer's 3rd_vendor extension matches an entry of vastSource, so the load
        // follows that extension's body URL and ad id 777 is returned; an unreachable vendor URL
        // gives E999.
        config(vastUrl = "${server.base}/vast", vastSource = listOf("x", "vendorA"))
        server.serve("/vast", sampleVast(server.base, vendorExtension("vendorA", "${server.base}/vendor")))
        server.serve("/vendor", sampleVast(server.base).replace("<Ad id=\"508\">", "<Ad id=\"777\">"))
        assertEquals("777", (load() as VastAd).adId)
        assertEquals("/vendor", server.paths().last())

        server.serve("/vast", sampleVast(server.base, vendorExtension("vendorA", "http://127.0.0.1:1/vendor")))
        assertEquals("E999", (load() as VastAdError).errorCode)
    }

    @Test
    fun clickToPlayRewritesTheStartTrackers() {
        config(vastUrl = "${server.base}/vast")
        // Puts a host parameter into the atp tracker; with playtype ctp, the single start tracker
        // is expected to be playTypeCtpUrl.
        server.serve("/vast", sampleVast(server.base).replace("/atp?adsid", "/atp?host=dorlaro.co.kr&adsid"))
        val ad = load(builder.playtype("ctp").build()) as VastAd
        assertEquals(ad.playTypeCtpUrl, ad.creative.trackEvents["start"]!!.single().url)
        assertTrue(ad.playTypeCtpUrl.contains("/ctp?"))
    }

    @Test
    fun anUnusableConfigIsRefusedBeforeAnyRequest() {
        // Both the factory and a direct loadAd refuse an incomplete config, and the empty path
        // list shows that no request went out.
        assertThrows(CoviException::class.java) { CoviAd.createNativeAd(builder.pcode(" ").build()) }
        val noType = CoviConfig.Builder().pcode("covi-pub").category("gametest").build()
        assertThrows(CoviException::class.java) { CoviNativeAd(noType).loadAd(object : CoviNativeAd.LoadListener {
            override fun onLoadSuccess(vastAd: VastAd) {}
            override fun onLoadFailure(adError: VastAdError) {}
        }) }
        assertEquals(emptyList<String>(), server.paths())
    }
}
