/*
 * STAND-IN for libmellatro, the native AFE behind afe/AFE: JNI over the engine of engine.h.
 */
#include <jni.h>
#include <stdlib.h>
#include "engine.h"

#define AFE(name) Java_cc_mellatro_afe_AFE_##name

static int beam(engine *e, jint idx) {
  return e && idx >= 0 && idx < e->outs;
}

ENGINE_JNI_COMMON(AFE)

#define GETTER(name, field) \
  JNIEXPORT jint JNICALL AFE(name)(JNIEnv *env, jobject obj, jint id) { \
    engine *e = engine_get(id); \
    return e ? e->field : 0; \
  }
GETTER(numIns, ins)
GETTER(numOuts, outs)
GETTER(blockSizeIn, block_in)
GETTER(blockSizeOut, block_out)

/* The plain mix adds no delay. */
JNIEXPORT jint JNICALL AFE(delay)(JNIEnv *env, jobject obj, jint id) {
  return 0;
}

JNIEXPORT void JNICALL AFE(lockBeam)(JNIEnv *env, jobject obj, jint id, jint idx, jfloat look) {
  engine *e = engine_get(id);
  if (!beam(e, idx)) return;
  e->look[idx] = look;
  e->locked[idx] = 1;
}

JNIEXPORT void JNICALL AFE(unlockBeam)(JNIEnv *env, jobject obj, jint id, jint idx) {
  engine *e = engine_get(id);
  if (beam(e, idx)) e->locked[idx] = 0;
}

JNIEXPORT jboolean JNICALL AFE(isBeamLocked)(JNIEnv *env, jobject obj, jint id, jint idx) {
  engine *e = engine_get(id);
  return beam(e, idx) && e->locked[idx];
}

JNIEXPORT jfloat JNICALL AFE(getLook)(JNIEnv *env, jobject obj, jint id, jint idx) {
  engine *e = engine_get(id);
  return beam(e, idx) ? e->look[idx] : 0;
}

/* A locked beam keeps its look. */
JNIEXPORT void JNICALL AFE(setLook)(JNIEnv *env, jobject obj, jint id, jint idx, jfloat look) {
  engine *e = engine_get(id);
  if (beam(e, idx) && !e->locked[idx]) e->look[idx] = look;
}

JNIEXPORT void JNICALL AFE(process)(JNIEnv *env, jobject obj, jint id, jfloatArray datain,
                                    jfloatArray dataout) {
  engine *e = engine_get(id);
  if (!e || !datain) return;
  jfloat *in = (*env)->GetFloatArrayElements(env, datain, 0);
  jfloat *out = dataout ? (*env)->GetFloatArrayElements(env, dataout, 0) : 0;
  engine_process(e, in, 0, out);
  (*env)->ReleaseFloatArrayElements(env, datain, in, JNI_ABORT);
  if (out) (*env)->ReleaseFloatArrayElements(env, dataout, out, 0);
}

/* Any source index, -1 included, gets the direction of the loudest mic. */
JNIEXPORT jfloat JNICALL AFE(estimateDOA)(JNIEnv *env, jobject obj, jint id, jint srcidx) {
  engine *e = engine_get(id);
  return e ? e->doa : 0;
}

JNIEXPORT void JNICALL AFE(clearSSL)(JNIEnv *env, jobject obj, jint id) {
  engine *e = engine_get(id);
  if (e) e->doa = 0;
}

/* The level of output channel "mode" in the last block, dB. */
JNIEXPORT jfloat JNICALL AFE(volume)(JNIEnv *env, jobject obj, jint id, jint mode) {
  engine *e = engine_get(id);
  return beam(e, mode) ? e->volume[mode] : -100.0f;
}

/* That level mapped from -60..0 dB to 0..1. */
JNIEXPORT jfloat JNICALL AFE(targetProb)(JNIEnv *env, jobject obj, jint id, jint mode) {
  engine *e = engine_get(id);
  if (!beam(e, mode)) return 0;
  float p = (e->volume[mode] + 60.0f) / 60.0f;
  return p < 0 ? 0 : p > 1 ? 1 : p;
}
