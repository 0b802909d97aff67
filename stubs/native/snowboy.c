/*
 * STAND-IN for the native Snowboy library (libsnowboy-detect-java) that wake/SnowBoyWakeSink
 * loads. The detector itself is the Java stand-in ai.kitt.snowboy.SnowboyDetect, so this library
 * only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  return JNI_VERSION_1_8;
}
