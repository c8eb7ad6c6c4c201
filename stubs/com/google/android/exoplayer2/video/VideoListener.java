// Stand-in for ExoPlayer 2's VideoListener (ExoPlayer 2 is not served).
package com.google.android.exoplayer2.video;

public interface VideoListener {
    default void onRenderedFirstFrame() {}
}
