// Stand-in for the GStreamer Android SDK's GStreamer class.
package org.freedesktop.gstreamer;

public final class GStreamer {
  public static native void init(android.content.Context context) throws Exception;
}
