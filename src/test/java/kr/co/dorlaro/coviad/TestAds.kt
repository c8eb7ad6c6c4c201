/*
 * Shared fixtures that produce VAST text for the tests: the sample, with its URLs pointed at a
 * local server and extra extensions spliced in before the Extensions end tag, plus parsing into a
 * fresh VastAd.
 */
package kr.co.dorlaro.coviad

import kr.co.dorlaro.coviad.vast.model.VastAd

const val VERIFICATION = """<Extension type="AdVerifications"><AdVerifications><Verification vendor="iv-key">
<JavaScriptResource apiFramework="omid" browserOptional="true"><![CDATA[https://verify.example/omid.js]]></JavaScriptResource>
<VerificationParameters><![CDATA[id=42]]></VerificationParameters></Verification></AdVerifications></Extension>"""

/**
 * The name, role and body Vendor items are what the parser reads into VastAd.vendor; the body sits
 * in CDATA, so URLs with & need no escaping.
 */
fun vendorExtension(name: String, body: String) =
    """<Extension type="3rd_vendor"><Vendor attr="name">$name</Vendor><Vendor attr="role">viewability</Vendor><Vendor attr="body"><![CDATA[$body]]></Vendor></Extension>"""

/** The sample VAST with its trackers, media, thumbnail and click URLs at [base] and [extensions] added. */
fun sampleVast(base: String, extensions: String = "") = vastXml()
    .replace(Regex("https://[a-z.]*adserver\\.example"), base)
    .replace(Regex("https://api\\.wecandeo\\.com[^\\]]*"), "$base/media.mp4")
    .replace("</Extensions>", "$extensions</Extensions>")

/**
 * VastParser fills the passed VastAd in place, and the filled object is returned.
 */
fun parse(xml: String) = VastAd().also { VastParser(xml, it).parseXml() }
