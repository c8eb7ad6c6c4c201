// Stand-in for the partner Open Measurement SDK (not served; an ad measurement service): it measures nothing
// and logs each call under the tag "OMID", so a run can read what was reported.
package com.iab.omid.library.covi.adsession;

import android.util.Log;
import android.view.View;
import com.iab.omid.library.covi.Omid;

public final class AdSession {
    private AdSession() {}

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        Log.i(Omid.TAG, "createAdSession partner=" + context.partner.name + " " + context.partner.version
                + " " + configuration.description + " scripts=" + context.verificationScripts);
        return new AdSession();
    }

    public void registerAdView(View adView) {
        Log.i(Omid.TAG, "registerAdView " + (adView != null));
    }

    public void start() {
        Log.i(Omid.TAG, "start");
    }

    public void finish() {
        Log.i(Omid.TAG, "finish");
    }
}
