/* Stand-in for the GStreamer Android SDK's libgstreamer_android. */
#include <jni.h>
#include <gst/gst.h>

JNIEXPORT void JNICALL Java_org_freedesktop_gstreamer_GStreamer_init(JNIEnv *env, jclass klass, jobject context) {
  GError *error = NULL;
  if (!gst_init_check(NULL, NULL, &error)) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), error->message);
    g_error_free(error);
  }
}
