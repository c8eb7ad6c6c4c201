// Stand-in for ExoPlayer 2's ProgressiveMediaSource (ExoPlayer 2 is not served): reads the duration of a
// progressive MP4 from its mvhd box (timescale and duration); no frames are decoded.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.DataSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProgressiveMediaSource implements MediaSource {
    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private ProgressiveMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    /**
     * Only MP4 is understood here, whereas ExoPlayer's ProgressiveMediaSource chooses among
     * extractors for many containers, such as MP3 and Matroska as well as MP4.
     */
    @Override
    public long loadDurationMs() throws IOException {
        try (InputStream stream = dataSourceFactory.createDataSource().open(uri)) {
            DataInputStream in = new DataInputStream(stream);
            while (true) {
                long size = in.readInt() & 0xffffffffL;
                String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type.equals("moov")) {
                    continue;
                }
                if (type.equals("mvhd")) {
                    boolean version1 = in.readByte() == 1;
                    in.skipBytes(3 + (version1 ? 16 : 8));
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    if (timescale == 0) {
                        throw new IOException("mvhd without a timescale");
                    }
                    return duration * 1000 / timescale;
                }
                if (size < header) {
                    throw new IOException("Bad MP4 box " + type);
                }
                in.skipNBytes(size - header);
            }
        } catch (java.io.EOFException e) {
            throw new IOException("No mvhd box in " + uri, e);
        }
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(dataSourceFactory, uri);
        }
    }
}
