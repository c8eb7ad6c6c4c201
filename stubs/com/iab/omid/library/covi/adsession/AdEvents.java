// Stand-in for the partner Open Measurement SDK (not served; an ad measurement service): it measures nothing
// and logs each call under the tag "OMID", so a run can read what was reported.
package com.iab.omid.library.covi.adsession;

import android.util.Log;
import com.iab.omid.library.covi.Omid;
import com.iab.omid.library.covi.adsession.media.VastProperties;

public final class AdEvents {
    private AdEvents() {}

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents();
    }

    public void loaded(VastProperties vastProperties) {
        Log.i(Omid.TAG, "loaded " + vastProperties);
    }

    public void impressionOccurred() {
        Log.i(Omid.TAG, "impressionOccurred");
    }
}
