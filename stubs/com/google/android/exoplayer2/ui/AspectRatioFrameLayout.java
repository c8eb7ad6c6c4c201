// Stand-in for ExoPlayer 2's AspectRatioFrameLayout (ExoPlayer 2 is not served): only the resize mode the ad view sets.
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {
    public static final int RESIZE_MODE_FILL = 3;
}
