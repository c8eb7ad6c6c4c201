// Stand-in for ExoPlayer 2's DataSource (ExoPlayer 2 is not served): opens a stream on a media URI.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
