// Stand-in for ExoPlayer 2's MediaSource (ExoPlayer 2 is not served): a source tells its media's duration.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Fetches the media and reads its duration in ms; called off the main thread. */
    long loadDurationMs() throws IOException;
}
