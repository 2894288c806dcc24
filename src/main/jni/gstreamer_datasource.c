#include <jni.h>
#include <gst/app/gstappsink.h>

#define FN(type, name, ...) JNIEXPORT type JNICALL \
  Java_com_google_android_exoplayer2_source_gstreamer_GStreamerDataSource_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define DATA ((CustomData *) (gintptr) (*env)->GetLongField(env, thiz, custom_data_id))
#define STATE(name, state) FN(void, name) { CustomData *data = DATA; if (data) gst_element_set_state(data->pipeline, state); }

typedef struct {
  GstElement *pipeline, *hdcp, *sink;
  GstBuffer *buffer;
  gsize position;
  jint error;
} CustomData;

static jfieldID custom_data_id;

FN(jboolean, nativeClassInit) {
  return (custom_data_id = (*env)->GetFieldID(env, thiz, "native_custom_data", "J")) != NULL;
}

FN(void, nativeInit, jstring uri, jstring debug_threshold, jbyteArray hdcp_rx_blob) {
  CustomData *data = g_new0(CustomData, 1);
  const char *chars;
  (*env)->SetLongField(env, thiz, custom_data_id, (gintptr) data);
  if (debug_threshold) {
    chars = (*env)->GetStringUTFChars(env, debug_threshold, NULL);
    gst_debug_set_threshold_from_string(chars, TRUE);
    (*env)->ReleaseStringUTFChars(env, debug_threshold, chars);
  }
  data->pipeline = gst_pipeline_new(NULL);
  chars = (*env)->GetStringUTFChars(env, uri, NULL);
  GstElement *source = gst_element_make_from_uri(GST_URI_SRC, chars, NULL, NULL);
  (*env)->ReleaseStringUTFChars(env, uri, chars);
  if (!source) {
    data->error = -1000;
    return;
  }
  data->sink = gst_element_factory_make("appsink", NULL);
  g_object_set(data->sink, "sync", FALSE, "wait-on-eos", FALSE, NULL);
  gst_bin_add_many(GST_BIN(data->pipeline), source, data->sink, NULL);
  if (hdcp_rx_blob) {
    if (!(data->hdcp = gst_element_factory_make("hdcprx", NULL))) {
      data->error = -1010;
      return;
    }
    jbyte *blob = (*env)->GetByteArrayElements(env, hdcp_rx_blob, NULL);
    GBytes *bytes = g_bytes_new(blob, (*env)->GetArrayLength(env, hdcp_rx_blob));
    (*env)->ReleaseByteArrayElements(env, hdcp_rx_blob, blob, JNI_ABORT);
    g_object_set(data->hdcp, "rx-blob", bytes, NULL);
    g_bytes_unref(bytes);
    gst_bin_add(GST_BIN(data->pipeline), data->hdcp);
    gst_element_link(source, data->hdcp);
    source = data->hdcp;
  }
  gst_element_link(source, data->sink);
  gst_element_set_state(data->pipeline, GST_STATE_PLAYING);
}

FN(jint, nativeRead, jbyteArray target, jint offset, jint length) {
  CustomData *data = DATA;
  if (!data)
    return -1001;
  while (!data->buffer && !data->error) {
    GstMessage *message = gst_bus_pop_filtered(GST_ELEMENT_BUS(data->pipeline), GST_MESSAGE_ERROR);
    GstSample *sample;
    if (message) {
      data->error = GST_MESSAGE_SRC(message) == GST_OBJECT(data->hdcp) ? -1010 : -1000;
      gst_message_unref(message);
    } else if (gst_app_sink_is_eos(GST_APP_SINK(data->sink))) {
      return -1;
    } else if ((sample = gst_app_sink_try_pull_sample(GST_APP_SINK(data->sink), GST_SECOND / 10))) {
      data->buffer = gst_buffer_ref(gst_sample_get_buffer(sample));
      data->position = 0;
      gst_sample_unref(sample);
    }
  }
  if (data->error)
    return data->error;
  GstMapInfo map;
  gst_buffer_map(data->buffer, &map, GST_MAP_READ);
  jint count = MIN(map.size - data->position, (gsize) length);
  (*env)->SetByteArrayRegion(env, target, offset, count, (jbyte *) map.data + data->position);
  gst_buffer_unmap(data->buffer, &map);
  if ((data->position += count) == map.size)
    gst_clear_buffer(&data->buffer);
  return count;
}

STATE(nativePause, GST_STATE_PAUSED)
STATE(nativePlay, GST_STATE_PLAYING)

FN(void, nativeFinalize) {
  CustomData *data = DATA;
  if (data) {
    gst_element_set_state(data->pipeline, GST_STATE_NULL);
    gst_object_unref(data->pipeline);
    gst_clear_buffer(&data->buffer);
    g_free(data);
    (*env)->SetLongField(env, thiz, custom_data_id, 0);
  }
}
