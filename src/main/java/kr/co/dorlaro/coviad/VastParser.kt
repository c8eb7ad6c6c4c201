/*
 * Reads a VAST response string with the JDK DOM parser and copies what it finds into a VastAd
 * passed in by the caller. parseXml is the only entry point. It builds the DOM, then picks one of
 * three fillers by the root element: an inline ad, a VAST root without Ad that carries an error
 * URL, or a bare Error root. The fillers write straight into the shared VastAd's fields and
 * collections, so that object must exist and must already hold the lists they append to. Small
 * Node extensions at the end wrap DOM lookups so that missing attributes read as empty strings.
 */
package kr.co.dorlaro.coviad

import java.io.IOException
import java.net.URL
import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.round
import kr.co.dorlaro.coviad.vast.model.Tracking
import kr.co.dorlaro.coviad.vast.model.VastAd
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException

/**
 * When vastAdOrNull is null every filler returns at once, so parseXml then only checks that the
 * text is well-formed XML.
 */
internal class VastParser(
    private val xmlText: String,
    private val vastAdOrNull: VastAd? = null,
) {

    /**
     * Throws if no VastAd was supplied; each filler reads it only after its own null check.
     */
    val vastAd: VastAd
        get() = vastAdOrNull!!

    fun parseXml() {
        // Blank input is rejected before parsing, so an empty string never reaches the SAX layer.
        if (xmlText.isBlank()) throw CoviException("text가 빈 값입니다.")

        runCatching {
            val factory = DocumentBuilderFactory.newInstance().apply {
                // external entities are never needed for VAST; unsupported features are ignored
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            }

            // toByteArray encodes the text as UTF-8 before the builder reads it.
            with(
                factory.newDocumentBuilder().parse(
                    xmlText.toByteArray().inputStream()
                )
            ) {
                // normalize merges adjacent text nodes, so a textContent read on an element gives
                // one continuous string.
                this.documentElement.normalize()

                val rootElem = this.documentElement

                // A root with any other name is parsed but leaves the VastAd untouched.
                when (rootElem.nodeName) {
                    "VAST" -> {
                        // getElementsByTagName searches all descendants, so an Ad anywhere under
                        // the root selects the inline path.
                        if (rootElem.getFirstNode("Ad") != null) {
                            vastTypeXml(rootElem)
                        } else {
                            errorType2Xml(rootElem)
                        }
                    }
                    "Error" -> errorType1Xml(rootElem)
                }
            }
        }.onFailure {
            it.printStackTrace()

            // Only SAXException and its subclasses become CoviException. I/O, configuration and
            // every other failure, including a null from a required element, are printed above and
            // not rethrown, so the caller sees a normal return.
            when (it) {
                is IOException, is ParserConfigurationException -> {}
                is SAXException -> throw CoviException("유효하지 않은 포맷입니다.")
                is SAXParseException -> throw CoviException("유효하지 않은 포맷입니다.")
            }
        }

    }

    private fun vastTypeXml(rootElem: Element) {
        if (vastAdOrNull == null) return

        // Each getFirstNode takes the first match in document order. The !! calls make Ad, InLine,
        // AdSystem, AdTitle, Description, Creatives, Creative, Linear, Duration, TrackingEvents,
        // MediaFiles and Extensions required.
        with(rootElem.getFirstNode("Ad")!!) {
            vastAd.adId = this.getAttributeValue("id")
            with(this.getFirstNode("InLine")!!) {
                this.getFirstNode("AdSystem")!!.getTextContentFromElement().let {
                    vastAd.adSystem = it
                }

                this.getFirstNode("AdTitle")!!.getTextContentFromElement().let {
                    vastAd.adTitle = it
                }

                // Every Impression becomes a Tracking at offset 0.0. The ?.add appends only when
                // VastAd already keeps a list under "imp"; otherwise impressions are dropped
                // silently.
                this.getNodeList("Impression").asList().forEach {
                    it.getTextContentFromElement().let { value ->
                        vastAd.creative.trackEvents["imp"]?.add(Tracking("imp", 0.0, value, 0))
                    }
                }

                this.getFirstNode("Description")!!.getTextContentFromElement().let {
                    vastAd.description = it
                }

                with(this.getFirstNode("Creatives")!!) {
                    with(this.getFirstNode("Creative")!!) {
                        // A missing id reads as "", and toInt throws on it or on any non-numeric
                        // value.
                        vastAd.creative.creativeId = this.getAttributeValue("id").toInt()

                        with(this.getFirstNode("Linear")!!) {
                            val duration = this.getFirstNode("Duration")!!.getTextContentFromElement()
                            vastAd.creative.duration = Util.timeFormatToSeconds(duration)

                            // The quartile offsets below are round(p * duration) / 100, which is
                            // the duration times p percent rounded to hundredths. For a duration
                            // of 15, firstQuartile gives round(375)/100 = 3.75 and midpoint gives
                            // round(750)/100 = 7.5.
                            val durationForTrack = Util.timeFormatToSeconds(duration)

                            this.getFirstNode("TrackingEvents")!!.getNodeList("Tracking").asList().forEach { tracking ->
                                val event = tracking.getAttributeValue("event")
                                val value = tracking.getTextContentFromElement()


                                // Events with no matching branch are ignored. As with impressions,
                                // quartile and start entries need their list to be present in
                                // trackEvents already.
                                when (event) {
                                    "midpoint" -> vastAd.creative.trackEvents["qtr2"]?.add(Tracking("qtr2", round(50 * durationForTrack * 1.0) / 100, value, 0))
                                    "thirdQuartile" -> vastAd.creative.trackEvents["qtr3"]?.add(Tracking("qtr3", round(75 * durationForTrack * 1.0) / 100, value, 0))
                                    "progress" -> {
                                        val offset = Util.timeFormatToSeconds(tracking.getAttributeValue("offset"))
                                        val sec = "sec${offset}"

                                        // Progress is the only event that creates its own list.
                                        // Progress events with the same offset share one list
                                        // under the "sec" key, and blank URLs are skipped.
                                        if (value.isNotBlank()) {
                                            if (!vastAd.creative.trackEvents.containsKey(sec)) {
                                                vastAd.creative.trackEvents[sec] = arrayListOf()
                                            }

                                            vastAd.creative.trackEvents[sec]?.add(Tracking("progress$offset", offset.toDouble(), value, 0))
                                        }
                                    }
                                    "complete" -> vastAd.creative.trackEvents["qtr4"]?.add(Tracking("qtr4", round(100 * durationForTrack * 1.0) / 100, value, 0))
                                    "start" -> vastAd.creative.trackEvents["start"]?.add(Tracking("start", 0.0, value, 0))
                                    "firstQuartile" -> vastAd.creative.trackEvents["qtr1"]?.add(Tracking("qtr1", round(25 * durationForTrack * 1.0) / 100, value, 0))
                                }
                            }

                            // VideoClicks is optional, but once it is present its ClickThrough is
                            // required. Each ClickTracking URL is appended in document order.
                            this.getFirstNode("VideoClicks")?.let {
                                with(vastAd.creative.videoClicks) {
                                    this.clickThrough = it.getFirstNode("ClickThrough")!!.getTextContentFromElement()

                                    it.getNodeList("ClickTracking").asList().forEach { clickTracking ->
                                        this.clickTracking.add(clickTracking.getTextContentFromElement())
                                    }
                                }
                            }

                            // Only video/mp4 files are kept, and each match overwrites the same
                            // mediaFile object, so the last mp4 in document order wins. Its width
                            // and height must be numeric.
                            this.getFirstNode("MediaFiles")!!.getNodeList("MediaFile").asList().forEach { mediaFile ->
                                if (mediaFile.getAttributeValue("type") == "video/mp4") {
                                    with(vastAd.creative.mediaFile) {
                                        this.delivery = mediaFile.getAttributeValue("delivery")
                                        this.type = mediaFile.getAttributeValue("type")
                                        this.width = mediaFile.getAttributeValue("width").toInt()
                                        this.height = mediaFile.getAttributeValue("height").toInt()
                                        this.url = mediaFile.textContent.trim()
                                    }
                                }
                            }
                        }
                    }
                }

                // Extensions are dispatched on their type attribute, and unknown types are
                // skipped.
                with(this.getFirstNode("Extensions")!!.getNodeList("Extension")) {
                    this.asList().forEach { extension ->
                        when (extension.getAttributeValue("type")) {
                            "AdVerifications" -> {
                                with(extension.getFirstNode("AdVerifications")!!) {
                                    // vastAd holds a single verification, so when there are
                                    // several Verification elements the last one's values remain.
                                    this.getNodeList("Verification").asList().forEach { verification ->
                                        val vendor = verification.getAttributeValue("vendor")

                                        val verificationNode = verification.getFirstNode("JavaScriptResource")!!
                                        val apiFramework = verificationNode.getAttributeValue("apiFramework")
                                        val browserOptional = verificationNode.getAttributeValue("browserOptional")
                                        val javascriptResourceUrl = verificationNode.getTextContentFromElement()

                                        // VerificationParameters is optional and defaults to an
                                        // empty string.
                                        var verificationParameters = ""
                                        verification.getFirstNode("VerificationParameters")?.let {
                                            verificationParameters = it.getTextContentFromElement()
                                        }

                                        with(vastAd.verification) {
                                            this.vendor = vendor
                                            this.apiFramework = apiFramework
                                            this.browserOptional = browserOptional
                                            this.javascriptResourceUrl = javascriptResourceUrl
                                            this.verificationParameters = verificationParameters
                                        }
                                    }
                                }
                            }

                            "play_type" -> {
                                // The "atp" and "ctp" tracking URLs go to separate fields. A
                                // repeated event keeps its last value, and other events are
                                // ignored.
                                extension.getNodeList("Tracking").asList().forEach { tracking ->
                                    val event = tracking.getAttributeValue("event")
                                    val value = tracking.getTextContentFromElement()

                                    when (event) {
                                        "atp" -> vastAd.playTypeAtpUrl = value
                                        "ctp" -> vastAd.playTypeCtpUrl = value
                                    }
                                }
                            }

                            "video_aspect_ratio" -> {
                                vastAd.videoAspectRatio = extension.getFirstNode("VideoAspectRatio")!!.getTextContentFromElement()
                            }

                            "3rd_vendor" -> {
                                // Each Vendor element fills one field chosen by its attr; unknown
                                // attrs are ignored and repeats overwrite.
                                with(vastAd.vendor) {
                                    extension.getNodeList("Vendor").asList().forEach { vendor ->
                                        val attr = vendor.getAttributeValue("attr")
                                        val value = vendor.getTextContentFromElement()

                                        when (attr) {
                                            "body" -> this.body = value
                                            "name" -> this.name = value
                                            "role" -> this.role = value
                                        }
                                    }
                                }
                            }

                            "viewable_rate" -> {
                                extension.getFirstNode("Rate")!!.getTextContentFromElement().let {
                                    // Rate must be an integer string, or toInt throws.
                                    vastAd.viewableRate = it.toInt()
                                }
                            }

                            "native_item" -> {
                                // Each NativeItem fills one field chosen by its attr; unknown
                                // attrs are ignored and repeats overwrite.
                                with(vastAd.nativeItem) {
                                    extension.getNodeList("NativeItem").asList().forEach { item ->
                                        val attr = item.getAttributeValue("attr")
                                        val value = item.getTextContentFromElement()

                                        when (attr) {
                                            "logo" -> this.logo = value
                                            "name" -> this.name = value
                                            "sub_copy" -> this.subCopy = value
                                            "title" -> this.title = value
                                            "body_copy" -> this.bodyCopy = value
                                            "landing_button" -> this.landingButton = value
                                            "landing_title" -> this.landingTitle = value
                                            "ad_channel" -> this.adChannel = value
                                            "ad_identity" -> this.adIdentity = value
                                            "thumbnail" -> this.thumbnail = value
                                            "covi_logo" -> this.coviLog = value
                                            "end_card" -> this.endCard = value
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The success code is written only after every step above has finished without
                // throwing.
                vastAd.adError.errorCode = "E000"
                vastAd.adError.errorMessage = "No Error"
            }
        }
    }

    private fun errorType1Xml(rootElem: Element) {
        if (vastAdOrNull == null) return

        // Both values are the trimmed text of the first Code and Message elements found anywhere
        // under the root.
        val code = rootElem.getElementsByTagName("Code").item(0).textContent.trim()
        val msg = rootElem.getElementsByTagName("Message").item(0).textContent.trim()

        vastAd.adError.errorCode = code
        vastAd.adError.errorMessage = msg
    }

    private fun errorType2Xml(rootElem: Element) {
        if (vastAdOrNull == null) return

        val text = rootElem.getFirstNode("Error")!!.getTextContentFromElement()
        // The Error text must be an absolute URL, and code and message both come from its query
        // string. For example, "...?code=E100&message=No%20ad" gives "E100" and "No ad". A missing
        // parameter fails at the !! below.
        val url = URL(text)

        val code = url.findParameterValue("code")!!
        val msg = url.findParameterValue("message")!!

        vastAd.adError.errorCode = code
        vastAd.adError.errorMessage = msg
    }

    /**
     * Casts to Element, so calling this on a non-element node throws ClassCastException.
     */
    private fun Node.getNodeList(tagName: String) = (this as Element).getElementsByTagName(tagName)

    /**
     * Returns null when nothing matches; callers either apply !! or handle it with ?.let.
     */
    private fun Node.getFirstNode(tagName: String) = getNodeList(tagName).item(0)

    private fun Node.getAttributeValue(attrName: String): String {
        // Non-element nodes have null attributes, and a missing attribute has no item; both cases
        // yield an empty string.
        var attrValue = ""

        this.attributes?.also {
            attrValue = it.getNamedItem(attrName)?.nodeValue ?: ""
        }

        return attrValue
    }

    private fun Node.getTextContentFromElement(): String {
        return this.textContent.trim()
    }

    // Decoded value of the first "name=value" pair in the query whose name matches
    private fun URL.findParameterValue(parameterName: String): String? {
        return query.split('&')
            .asSequence()
            .map {
                // limit = 2 keeps any further '=' inside the value, and a pair without '=' gets an
                // empty value, so "flag" becomes ("flag", "").
                val split = it.split('=', limit = 2)

                val name = split.getOrElse(0) { "" }
                // Only values are decoded, as UTF-8, so '+' and percent escapes become plain
                // characters. Names are compared undecoded.
                val value = URLDecoder.decode(split.getOrElse(1) { "" }, "UTF-8")

                Pair(name, value)
            }
            .find {
                it.first == parameterName
            }
            ?.second
    }


}
