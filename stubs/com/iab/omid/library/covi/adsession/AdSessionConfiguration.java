// Stand-in for the partner Open Measurement SDK (not served; an ad measurement service): it measures nothing
// and logs each call under the tag "OMID", so a run can read what was reported.
package com.iab.omid.library.covi.adsession;

public final class AdSessionConfiguration {
    final String description;

    private AdSessionConfiguration(String description) {
        this.description = description;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
            Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        return new AdSessionConfiguration(creativeType + " " + impressionType + " " + impressionOwner + " " + mediaEventsOwner);
    }
}
