// Stand-in for the partner Open Measurement SDK (not served; an ad measurement service): it measures nothing
// and logs each call under the tag "OMID", so a run can read what was reported.
package com.iab.omid.library.covi.adsession;

import java.util.List;

public final class AdSessionContext {
    final Partner partner;
    final List<VerificationScriptResource> verificationScripts;

    private AdSessionContext(Partner partner, List<VerificationScriptResource> verificationScripts) {
        this.partner = partner;
        this.verificationScripts = verificationScripts;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJs,
            List<VerificationScriptResource> verificationScripts, String contentUrl, String customReferenceData) {
        if (omidJs == null || omidJs.isEmpty()) throw new IllegalArgumentException("OM SDK JS script content is empty");
        return new AdSessionContext(partner, verificationScripts);
    }
}
