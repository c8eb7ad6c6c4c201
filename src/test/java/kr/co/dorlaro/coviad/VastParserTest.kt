/*
 * Parses the sample VAST and variations of it, checking the fields VastParser fills into VastAd
 * and both forms of error answer. It also checks that blank or malformed text throws CoviException
 * with its message, and how Util.timeFormatToSeconds reads h:m:s.
 */
package kr.co.dorlaro.coviad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class VastParserTest {
    @Test
    fun parsesTheSampleInLineAd() {
        val ad = parse(vastXml())
        assertEquals("E000", ad.adError.errorCode)
        assertEquals("508", ad.adId)
        assertEquals(431, ad.creative.creativeId)
        assertEquals(15, ad.creative.duration)
        val events = ad.creative.trackEvents
        // Quartile offsets are fractions of the 15 s duration: 15 × 0.25 = 3.75, × 0.5 = 7.5, ×
        // 0.75 = 11.25, and qtr4 at 15.0.
        assertEquals(listOf(0.0, 3.75, 7.5, 11.25, 15.0), listOf("start", "qtr1", "qtr2", "qtr3", "qtr4").map { events[it]!!.single().offset })
        assertEquals(3.0, events["sec3"]!!.single().offset, 0.0)
        // Progress trackers are keyed secN with event progressN; sec3 sits at 3.0 s and the sample
        // has no 30 s tracker.
        assertEquals("progress15", events["sec15"]!!.single().event)
        assertFalse(events.containsKey("sec30"))
        assertEquals(1, events["imp"]!!.size)
        with(ad.creative.mediaFile) {
            assertEquals(listOf("progressive", "video/mp4", "640", "360"), listOf(delivery, type, "$width", "$height"))
            assertEquals(true, url.startsWith("https://api.wecandeo.com/video/"))
        }
        assertEquals("샘플광고주", ad.nativeItem.name)
        assertEquals("N", ad.nativeItem.landingButton)
        assertEquals("", ad.nativeItem.endCard)
        assertEquals(true, ad.playTypeCtpUrl.contains("/ctp?adsid=508"))
        assertEquals(true, ad.playTypeAtpUrl.contains("/atp?adsid=508"))
        assertEquals(100, ad.viewableRate)
        assertEquals("16:9", ad.videoAspectRatio)
        assertEquals("", ad.creative.videoClicks.clickThrough)
    }

    @Test
    fun readsVerificationAndVendorExtensions() {
        // VERIFICATION's CDATA values land in verification as written, and the vendor body keeps
        // its URL as given.
        val ad = parse(sampleVast("http://127.0.0.1:1", VERIFICATION + vendorExtension("vendorA", "http://v.example/vast")))
        with(ad.verification) {
            assertEquals(listOf("iv-key", "omid", "true", "https://verify.example/omid.js", "id=42"),
                listOf(vendor, apiFramework, browserOptional, javascriptResourceUrl, verificationParameters))
        }
        assertEquals(listOf("vendorA", "viewability", "http://v.example/vast"), listOf(ad.vendor.name, ad.vendor.role, ad.vendor.body))
    }

    @Test
    fun readsBothErrorAnswers() {
        val error = parse(errorXml()).adError
        assertEquals("E001" to "type 값이 정의되지 않았습니다.", error.errorCode to error.errorMessage)
        // An Error element that holds a URL is read from its query: code=E102 gives errorCode
        // E102, and message=noad gives errorMessage noad.
        val urlError = parse("""<VAST version="3.0"><Error><![CDATA[https://e.example/err?code=E102&message=noad]]></Error></VAST>""").adError
        assertEquals("E102" to "noad", urlError.errorCode to urlError.errorMessage)
    }

    @Test
    fun blankOrMalformedTextIsRefused() {
        assertEquals("text가 빈 값입니다.", assertThrows(CoviException::class.java) { parse("  ") }.message)
        assertEquals("유효하지 않은 포맷입니다.", assertThrows(CoviException::class.java) { parse("<VAST><Ad>") }.message)
    }

    @Test
    fun timeFormatToSecondsReadsOnlyThreeNumbers() {
        // 01:02:03 gives 1×3600 + 2×60 + 3 = 3723; empty input, two fields, four fields or a
        // non-numeric field each give -1.
        assertEquals(3723, Util.timeFormatToSeconds("01:02:03"))
        listOf("", "00:15", "00:aa:15", "1:2:3:4").forEach { assertEquals(-1, Util.timeFormatToSeconds(it)) }
    }
}
