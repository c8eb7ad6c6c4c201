/*
 * Requests a VAST ad from a server and parses the reply asynchronously. requestVast builds a GET
 * URL from the CoviConfig values plus device OS version, model and language, enqueues it on an
 * OkHttp client, and parses a successful body into a VastAd through VastParser. Network errors,
 * non-2xx statuses and parse errors all reach the ParsingListener's onFailure, while a parsed ad
 * reaches onParsingComplete.
 */
package kr.co.dorlaro.coviad.vast

import android.os.Build

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kr.co.dorlaro.coviad.CoviConfig
import kr.co.dorlaro.coviad.CoviException
import kr.co.dorlaro.coviad.VastParser
import kr.co.dorlaro.coviad.vast.model.VastAd

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VastDocument(private val coviConfig: CoviConfig, private val vastServerUrl: String) {

    /**
     * Connecting may take up to 5 seconds and each read or write up to 3; a timeout arrives in
     * onFailure as an IOException.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .build()

    private var iasUrl: String? = null

    fun setIasUrl(iasUrl: String) {
        this.iasUrl = iasUrl
    }

    /**
     * Type, pcode, category, dty, browser and aeft are always present, whereas age is added only
     * when above zero and gender and adid only when non-empty; with age 0 and empty gender and
     * adid, browser is followed directly by aeft.
     */
    private fun buildVastUrl(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.apply {
            append(vastServerUrl)
            append("?type=").append(coviConfig.type)
            append("&pcode=").append(coviConfig.pcode)
            append("&category=").append(coviConfig.category)
            append("&dty=").append(coviConfig.dty)
            append("&browser=").append(coviConfig.browser)
            if (coviConfig.age > 0) append("&age=").append(coviConfig.age)
            if (coviConfig.gender.isNotEmpty()) append("&gender=").append(coviConfig.gender)
            if (coviConfig.adid.isNotEmpty()) append("&adid=").append(coviConfig.adid)
            append("&aeft=").append(coviConfig.aeft)
            append("&d_osv=").append(Build.VERSION.RELEASE)
            append("&d_model=").append(Build.MODEL)
            append("&d_language=").append(Locale.getDefault().language)
        }
        return stringBuilder.toString()
    }

    /**
     * Returns at once after enqueuing; the listener is called later from OkHttp's callback.
     */
    fun requestVast(parsingListener: ParsingListener) {
        val vastUrl = buildVastUrl()
        val request = Request.Builder()
            .url(vastUrl)
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The exception is logged and forwarded unchanged.
                e.printStackTrace()
                parsingListener.onFailure(e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the returns below.
                response.use {
                    val vastAd = VastAd()
                    // A non-2xx status, like blank or malformed text, is reported through
                    // parsingListener.onFailure.
                    if (!response.isSuccessful) return parsingListener.onFailure(IOException("Unexpected code $response"))
                    // string() reads the whole body into memory, decoding with the Content-Type
                    // charset or UTF-8.
                    val result = response.body()!!.string()

                    // VastParser fills vastAd in place, so parseXml must finish before the
                    // playtype step reads vastAd.creative.
                    val vastParser = VastParser(result, vastAd)
                    try {
                        vastParser.parseXml()
                    } catch (e: CoviException) {
                        return parsingListener.onFailure(IOException(e))
                    }
                    // For "ctp", start trackers whose URL contains dorlaro.co.kr are pointed at
                    // playTypeCtpUrl. The !! throws if the creative has no "start" events.
                    if (coviConfig.playtype == "ctp") {
                        val trackings = vastAd.creative.trackEvents["start"]!!
                        for (tracking in trackings) {
                            if (tracking.url.contains("dorlaro.co.kr")) {
                                tracking.url = vastAd.playTypeCtpUrl
                            }
                        }
                    }
                    // Reached only after a 2xx status and a successful parse, handing over the
                    // same VastAd the parser filled and the ctp step may have changed.
                    parsingListener.onParsingComplete(vastAd)
                }
            }
        })
    }

    /**
     * Both methods run on OkHttp's worker thread, so an implementation that touches Android views
     * has to switch to the main thread itself.
     */
    interface ParsingListener {
        fun onParsingComplete(vastAd: VastAd)
        fun onFailure(e: IOException)
    }
}
