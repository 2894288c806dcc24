/*
 * Builds GStreamerDataSource instances that share one Context, debug threshold and HDCP blob, and
 * remembers the most recently built one so callers can reach it, for example to call pause or
 * play.
 */
package com.google.android.exoplayer2.source.gstreamer;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;

/** Factory for {@link GStreamerDataSource} instances. */
public class GStreamerDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String debugThreshold;
    private final byte[] hdcpRxBlob;
    private GStreamerDataSource dataSource;

    public GStreamerDataSourceFactory(Context context, String debugThreshold, byte[] hdcpRxBlob) {
        // Keeping the application Context means an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        this.debugThreshold = debugThreshold;
        this.hdcpRxBlob = hdcpRxBlob;
        this.dataSource = null;
    }

    public GStreamerDataSourceFactory(Context context, String debugThreshold) {
        this(context, debugThreshold, null);
    }

    @Override
    public GStreamerDataSource createDataSource() {
        // Each call replaces the remembered instance, and getDataSource returns null until the
        // first call.
        this.dataSource = new GStreamerDataSource(context, debugThreshold, hdcpRxBlob);
        return dataSource;
    }

    public GStreamerDataSource getDataSource() {
        return dataSource;
    }
}
