/*
 * Tests GStreamerDataSource under Robolectric through its factory. One test writes random bytes to
 * a temporary file and reads them back in chunks, pausing and resuming between reads, then
 * compares the result. The other checks the IOException message for a missing file, for a closed
 * source, and for a source built with an 8-byte array.
 */
package com.google.android.exoplayer2.source.gstreamer;

import static org.junit.Assert.*;

import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.*;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class GStreamerDataSourceTest {
  GStreamerDataSourceFactory factory = new GStreamerDataSourceFactory(RuntimeEnvironment.getApplication(), "2");

  @Test
  public void readsFile() throws IOException {
    byte[] data = new byte[20000], buffer = new byte[1000];
    new java.util.Random().nextBytes(data);
    Uri uri = Uri.fromFile(Files.write(Files.createTempFile(null, null), data).toFile());
    GStreamerDataSource source = factory.createDataSource();
    assertSame(source, factory.getDataSource());
    // Opening reports an unknown length even though the file's size is fixed.
    assertEquals(C.LENGTH_UNSET, source.open(new DataSpec(uri)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Each read fills the buffer from offset 1 with at most 999 bytes, so 20000 bytes need at
    // least 21 reads, all of which must resume correctly after pause and play.
    for (int n; (n = source.read(buffer, 1, 999)) != C.RESULT_END_OF_INPUT; source.play()) {
      out.write(buffer, 1, n);
      source.pause();
    }
    assertArrayEquals(data, out.toByteArray());
  }

  @Test
  public void mapsFailures() throws IOException {
    DataSpec missing = new DataSpec(Uri.parse("file:///missing"));
    GStreamerDataSource source = factory.createDataSource();
    source.open(missing);
    assertFails(source, "Internal GStreamer data source error");
    source.close();
    assertFails(source, "Invalid GStreamer data source state");
    source = new GStreamerDataSource(RuntimeEnvironment.getApplication(), null, new byte[8]);
    source.open(missing);
    assertFails(source, "HDCP key exchange failed");
  }

  private static void assertFails(GStreamerDataSource source, String message) {
    // A null buffer is passed, so the error must come from the source's state before any bytes are
    // copied.
    assertEquals(message, assertThrows(IOException.class, () -> source.read(null, 0, 1)).getMessage());
  }
}
