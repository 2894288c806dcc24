/*
 * Streams bytes to ExoPlayer from a native GStreamer pipeline reached over JNI. The static block
 * loads the native libraries and runs class-level native setup before any instance exists. open
 * initializes GStreamer with the stored Context, then hands the URI, debug threshold and optional
 * HDCP blob to nativeInit. read forwards to nativeRead and either passes its result through or
 * turns it into an IOException. close ends the transfer and finalizes the native side, and pause
 * and play forward straight to native calls.
 */
package com.google.android.exoplayer2.source.gstreamer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;

import javax.annotation.Nullable;

import org.freedesktop.gstreamer.GStreamer;

/** A {@link DataSource} read by GStreamer. */
public class GStreamerDataSource extends BaseDataSource {

  static {
    // Both libraries are loaded before nativeClassInit runs, since a native method can only be
    // bound once its library is loaded.
    System.loadLibrary("gstreamer_android");
    System.loadLibrary("gstreamer_datasource");
    nativeClassInit();
  }

  private static final String TAG = "GStreamerDataSource";

  private final String debugThreshold;
  private final byte[] hdcpRxBlob;
  private final Context context;

  private long native_custom_data;
  private Uri uri;

  private native void nativeInit(String uri, String debugThreshold, byte[] hdcpRxBlob);

  private native void nativeFinalize();

  private native void nativePause();

  private static native boolean nativeClassInit();

  private native void nativePlay();

  private native int nativeRead(byte[] target, int offset, int length);

  public GStreamerDataSource(Context context, String debugThreshold, byte[] hdcpRxBlob) {
    // Marks this as a network source, which BaseDataSource reports to transfer listeners.
    super(/* isNetwork= */ true);
    this.context = context;
    this.debugThreshold = debugThreshold;
    this.hdcpRxBlob = hdcpRxBlob;
  }

  public GStreamerDataSource(Context context, String debugThreshold) {
    this(context, debugThreshold, null);
  }

  @Override
  @Nullable
  public Uri getUri() {
    return uri;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    uri = dataSpec.uri;
    transferInitializing(dataSpec);

    try {
      GStreamer.init(context);
    } catch (Exception e) {
      Log.e(TAG, "GStreamer initialization error: " + e.getMessage());
      // On initialization failure nativeInit is never called.
      throw new IOException(e);
    }
    nativeInit(uri.toString(), debugThreshold, hdcpRxBlob);
    transferStarted(dataSpec);

    // The length is reported as unknown, so callers read until RESULT_END_OF_INPUT.
    return C.LENGTH_UNSET;
  }

  @Override
  public int read(byte[] target, int offset, int length) throws IOException {
    int result = nativeRead(target, offset, length);

    if (result < 0) {
      switch (result) {
        case -1000:
          throw new IOException("Internal GStreamer data source error");
        case -1001:
          throw new IOException("Invalid GStreamer data source state");
        case -1010:
          throw new IOException("HDCP key exchange failed");
        // These are returned unchanged. Any other negative code becomes an IOException.
        case C.RESULT_END_OF_INPUT:
        case C.RESULT_MAX_LENGTH_EXCEEDED:
        case C.RESULT_NOTHING_READ:
        case C.RESULT_BUFFER_READ:
        case C.RESULT_FORMAT_READ:
          break;
        default:
          throw new IOException("Error reading from GStreamer data source");
      }
    } else {
      // Only non-negative byte counts reach transfer listeners; the passed-through result codes do
      // not.
      bytesTransferred(result);
    }
    return result;
  }

  @Override
  public void close() throws IOException {
    // transferEnded runs only when native_custom_data is non-zero, while nativeFinalize is called
    // either way.
    if (native_custom_data != 0) {
      transferEnded();
    }
    nativeFinalize();
  }

  public void pause() {
    nativePause();
  }

  public void play() {
    nativePlay();
  }
}
