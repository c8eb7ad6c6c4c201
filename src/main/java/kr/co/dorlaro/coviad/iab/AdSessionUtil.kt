/*
 * Builds an Open Measurement native ad session for one VAST verification entry. getNativeAdSession
 * first copies the entry's script URL, vendor and parameters into this object's fields, then
 * activates the OM SDK, loads the OM JavaScript through OmidJsLoader and wraps one verification
 * script resource in a native session context and configuration. getVerificationScriptResource and
 * getUrl read those shared fields, so they only see correct values after the assignments at the
 * top of getNativeAdSession, and each call overwrites the previous entry's values.
 */
package kr.co.dorlaro.coviad.iab

import android.content.Context

import com.iab.omid.library.covi.Omid
import com.iab.omid.library.covi.adsession.AdSession
import com.iab.omid.library.covi.adsession.AdSessionConfiguration
import com.iab.omid.library.covi.adsession.AdSessionContext
import com.iab.omid.library.covi.adsession.CreativeType
import com.iab.omid.library.covi.adsession.ImpressionType
import com.iab.omid.library.covi.adsession.Owner
import com.iab.omid.library.covi.adsession.Partner
import com.iab.omid.library.covi.adsession.VerificationScriptResource

import java.net.URL

import kr.co.dorlaro.coviad.Constants
import kr.co.dorlaro.coviad.vast.model.Verification

object AdSessionUtil {

    private var verificationScriptUrl = ""

    private var vendorKey = ""

    private var verificationParameters = ""

    fun getNativeAdSession(
        context: Context,
        customReferenceData: String?,
        creativeType: CreativeType,
        verification: Verification
    ): AdSession {
        verificationScriptUrl = verification.javascriptResourceUrl
        vendorKey = verification.vendor
        verificationParameters = verification.verificationParameters

        ensureOmidActivated(context)

        val omidJs = OmidJsLoader.getOmidJs(context)

        val partnerVersion = "1.0.1"
        val partner = Partner.createPartner(Constants.IAB_PARTNER_NAME, partnerVersion)

        val verificationScripts = listOf(getVerificationScriptResource())

        // Impressions count as VIEWABLE, native code owns both impression and media events, and
        // the final false leaves verification scripts unisolated.
        val config = AdSessionConfiguration.createAdSessionConfiguration(
            creativeType,
            ImpressionType.VIEWABLE,
            Owner.NATIVE, Owner.NATIVE, false
        )

        val adSessionContext =
            AdSessionContext.createNativeAdSessionContext(
                partner, omidJs, verificationScripts,
                null /* contentUrl */, customReferenceData
            )

        return AdSession.createAdSession(config, adSessionContext)
    }

    private fun getVerificationScriptResource(): VerificationScriptResource {
        // An empty parameters string selects the resource built from the URL alone, dropping the
        // vendor key too.
        return if (verificationParameters.isEmpty()) {
            VerificationScriptResource.createVerificationScriptResourceWithoutParameters(getUrl())
        } else {
            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                vendorKey,
                getUrl(),
                verificationParameters
            )
        }
    }

    private fun getUrl(): URL {
        // A string that is not a valid URL makes this throw MalformedURLException, which escapes
        // getNativeAdSession.
        return URL(verificationScriptUrl)
    }

    private fun ensureOmidActivated(context: Context) {
        Omid.activate(context.applicationContext)
    }

}
