/*
 * Loads one VAST ad in stages. loadAd fetches a JSON config for the configured type. loadVast
 * reads the VAST URL, vendor sources and passback settings from that config and chains
 * VastDocument requests from there. A successful result may be followed once by a request to the
 * vendor URL it carries, and a primary error may be retried once against a passback URL.
 * requestVast ends a chain with no further hops, and results reach the LoadListener through posts
 * to the main looper.
 */
package kr.co.dorlaro.coviad

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import kr.co.dorlaro.coviad.vast.VastDocument
import kr.co.dorlaro.coviad.vast.model.VastAd
import kr.co.dorlaro.coviad.vast.model.VastAdError
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Can only be built inside the module, and loadAd throws unless coviConfig.type is dev or prod.
 */
class CoviNativeAd internal constructor(private val coviConfig: CoviConfig) {
    interface LoadListener {
        fun onLoadSuccess(vastAd: VastAd)
        fun onLoadFailure(adError: VastAdError)
    }

    /**
     * Used by every loadAd call on this instance for the config request only, with 5 s to connect
     * and 3 s each for reads and writes; VAST requests go through VastDocument.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .build()

    private fun buildConfigUrl(): String {
        // Any type other than dev or prod throws CoviException before a request is made. Because
        // loadAd calls this directly, it throws on the caller's thread rather than through the
        // listener.
        var url = when (coviConfig.type) {
            "dev" -> "https://vast-beta.adplatform.example/vast-cfg/config"
            "prod" -> "https://vast-cfg.adplatform.example/vast/config"
            else -> throw CoviException("type에 정의되지 않은 값을 설정했습니다.")
        }

        // Config values are appended as they are, with no URL encoding.
        url += "?type=${coviConfig.type}"
        url += "&pcode=${coviConfig.pcode}"
        url += "&version=${Constants.COVI_VAST_CONFIG_VERSION}"
        url += "&dty=${coviConfig.dty}"

        return url
    }

    private fun getDefaultVastUrl(): String {
        // Any type other than dev selects the production server, but buildConfigUrl has already
        // rejected every type besides dev and prod.
        val vastUrl = when (coviConfig.type) {
            "dev" -> {
                "https://vast-beta.adplatform.example/vast/vast"
            }
            else -> {
                "https://vast.adplatform.example/vast/vast"
            }
        }
        return vastUrl
    }

    fun loadAd(loadListener: LoadListener) {
        val configUrl = buildConfigUrl()
        val request = Request.Builder().url(configUrl).build()

        // enqueue runs these callbacks on an OkHttp worker thread, which is why listener calls are
        // later posted to the main looper.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-2xx config response is not reported as an error: the default VAST
                    // server is asked directly, with no vendor or passback steps.
                    if (!response.isSuccessful) {
                        val vastUrl = getDefaultVastUrl()
                        val vastDocument = VastDocument(
                            coviConfig = coviConfig,
                            vastServerUrl = vastUrl
                        )
                        requestVast(loadListener, vastDocument)
                        return
                    }
                    val result = response.body()!!.string()
                    val configObject = JSONObject(result)
                    loadVast(loadListener, configObject)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                postLoadFailure(loadListener, e)
            }
        })
    }

    private fun loadVast(
        loadListener: LoadListener,
        configObject: JSONObject
    ) {
        // vastUrl falls back to the default server, while the passback URL falls back to "", which
        // later turns passback off.
        val vastUrl = getUrl(configObject, "vastUrl", defaultUrl = getDefaultVastUrl())
        val vastSources = getJSONArray(configObject, "vastSource")
        val vastPassbackSources = getJSONArray(configObject, "vastPassbackSource")
        val vastPassbackUrl = getUrl(configObject, "vastPassbackUrl", defaultUrl = "")


        val vastDocument = VastDocument(
            coviConfig = coviConfig,
            vastServerUrl = vastUrl
        )
        vastDocument.requestVast(object : VastDocument.ParsingListener {
            override fun onParsingComplete(vastAd: VastAd) {
                // E000 is the only error code this class treats as success.
                if (vastAd.adError.errorCode == "E000") {
                    var enableVendorVast = true
                    // The vendor hop needs a source array of exactly two entries whose second
                    // entry equals the ad's vendor name. For example, ["x","v"] with vendor name
                    // "v" follows vendor.body, while a single string source (wrapped to length 1)
                    // or a missing key (length 0) ends here as a success.
                    if (vastSources.length() != 2) enableVendorVast = false
                    if (enableVendorVast && vastSources[1] != vastAd.vendor.name) enableVendorVast =
                        false
                    if (enableVendorVast) {
                        val vendorUrl = vastAd.vendor.body
                        val vendorVastDocument = VastDocument(
                            coviConfig = coviConfig,
                            vastServerUrl = vendorUrl
                        )
                        // requestVast never inspects the vendor again, so at most one vendor hop
                        // follows a given result.
                        requestVast(loadListener, vendorVastDocument)
                    } else {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            loadListener.onLoadSuccess(vastAd)
                        }
                    }
                } else {
                    // A passback URL that was missing or contained no http or https scheme became
                    // "" in getUrl, so the primary error is reported.
                    val enablePassback = vastPassbackUrl.isNotBlank()
                    if (enablePassback) {
                        val vastDocument = VastDocument(
                            coviConfig = coviConfig,
                            vastServerUrl = vastPassbackUrl
                        )
                        vastDocument.requestVast(object : VastDocument.ParsingListener {
                            override fun onParsingComplete(vastAd: VastAd) {
                                if (vastAd.adError.errorCode == "E000") {
                                    var enableVendorVast = true
                                    if (vastPassbackSources.length() != 2) enableVendorVast = false
                                    if (enableVendorVast && vastPassbackSources[1] != vastAd.vendor.name) enableVendorVast =
                                        false
                                    if (enableVendorVast) {
                                        val vendorUrl = vastAd.vendor.body
                                        val vendorVastDocument = VastDocument(
                                            coviConfig = coviConfig,
                                            vastServerUrl = vendorUrl
                                        )
                                        requestVast(loadListener, vendorVastDocument)
                                    } else {
                                        val handler = Handler(Looper.getMainLooper())
                                        handler.post {
                                            loadListener.onLoadSuccess(vastAd)
                                        }
                                    }
                                } else {
                                    // The passback's own error is reported here, not the primary
                                    // request's error.
                                    val handler = Handler(Looper.getMainLooper())
                                    handler.post {
                                        loadListener.onLoadFailure(vastAd.adError)
                                    }

                                }
                            }

                            override fun onFailure(e: IOException) {
                                postLoadFailure(loadListener, e)
                            }
                        })
                    } else {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            loadListener.onLoadFailure(vastAd.adError)
                        }
                    }
                }
            }

            override fun onFailure(e: IOException) {
                postLoadFailure(loadListener, e)
            }
        })
    }

    /**
     * Ends a chain with one VastDocument request whose result goes straight to the listener: E000
     * as success, and any other code as failure.
     */
    internal fun requestVast(
        loadListener: LoadListener,
        vastDocument: VastDocument
    ) {
        vastDocument.requestVast(object : VastDocument.ParsingListener {
            override fun onParsingComplete(vastAd: VastAd) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    if (vastAd.adError.errorCode == "E000") {
                        loadListener.onLoadSuccess(vastAd)
                    } else {
                        loadListener.onLoadFailure(vastAd.adError)
                    }
                }
            }

            override fun onFailure(e: IOException) {
                postLoadFailure(loadListener, e)
            }
        })
    }

    // A failed request is reported as E999 on the main looper, like every other result.
    private fun postLoadFailure(loadListener: LoadListener, e: IOException) {
        val adError = VastAdError("E999", "기타 오류 : $e")
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            loadListener.onLoadFailure(adError)
        }
    }

    private fun getUrl(configObject: JSONObject, key: String, defaultUrl: String): String {
        // A missing key reads as "", which also falls back to defaultUrl.
        var url = configObject.optString(key)
        // The scheme may appear anywhere in the string, not only at the start. For example,
        // "//host/vast" contains neither scheme and becomes defaultUrl.
        if (!url.contains("http://") && !url.contains("https://")) {
            url = defaultUrl
        }
        return url
    }

    // The value may be an array or a single string; a single string is wrapped into an array.
    private fun getJSONArray(configObject: JSONObject, key: String): JSONArray {
        var jsonArray = JSONArray()
        // get throws for a missing key, so the failed runCatching leaves the array empty.
        val exists = runCatching { configObject.get(key) }.isSuccess
        if (exists) {
            runCatching { configObject.getJSONArray(key) }
                .onSuccess { jsonArray = it }
                .onFailure { jsonArray.put(configObject.getString(key)) }
        }
        return jsonArray
    }

    private fun jsonObjectToStringMap(jsonObject: JSONObject): Map<String, String> {
        // Entries go in the order keys() yields them, and mutableMapOf keeps that insertion order.
        val map = mutableMapOf<String, String>()
        val keys = jsonObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.getString(key)

            map[key] = value
        }

        return map
    }
}
