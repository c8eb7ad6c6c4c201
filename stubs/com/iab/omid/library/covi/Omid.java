// Stand-in for the partner Open Measurement SDK (not served; an ad measurement service): it measures nothing
// and logs each call under the tag "OMID", so a run can read what was reported.
package com.iab.omid.library.covi;

import android.content.Context;
import android.util.Log;

public final class Omid {
    public static final String TAG = "OMID";

    public static void activate(Context context) {
        Log.i(TAG, "activate");
    }
}
