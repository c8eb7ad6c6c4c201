// Stand-in for the partner Open Measurement SDK (not served; an ad measurement service): it measures nothing
// and logs each call under the tag "OMID", so a run can read what was reported.
package com.iab.omid.library.covi.adsession.media;

import android.util.Log;
import com.iab.omid.library.covi.Omid;
import com.iab.omid.library.covi.adsession.AdSession;

public final class MediaEvents {
    private MediaEvents() {}

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents();
    }

    public void start(float duration, float volume) {
        Log.i(Omid.TAG, "start duration=" + duration + " volume=" + volume);
    }

    public void firstQuartile() {
        Log.i(Omid.TAG, "firstQuartile");
    }

    public void midpoint() {
        Log.i(Omid.TAG, "midpoint");
    }

    public void thirdQuartile() {
        Log.i(Omid.TAG, "thirdQuartile");
    }

    public void complete() {
        Log.i(Omid.TAG, "complete");
    }

    public void pause() {
        Log.i(Omid.TAG, "pause");
    }

    public void resume() {
        Log.i(Omid.TAG, "resume");
    }

    public void bufferStart() {
        Log.i(Omid.TAG, "bufferStart");
    }

    public void bufferFinish() {
        Log.i(Omid.TAG, "bufferFinish");
    }

    public void volumeChange(float volume) {
        Log.i(Omid.TAG, "volumeChange " + volume);
    }

    public void adUserInteraction(InteractionType interactionType) {
        Log.i(Omid.TAG, "adUserInteraction " + interactionType);
    }
}
