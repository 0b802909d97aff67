/*
 * STAND-IN for libMellaTro, the native engine behind mellatro/MellaTro: JNI over the engine of
 * engine.h, with float, 16-bit and byte (bits per sample of the conf) sample paths.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include "engine.h"

#define MT(name) Java_cc_mellatro_mellatro_MellaTro_##name

ENGINE_JNI_COMMON(MT)

#define GETTER(name, field) \
  JNIEXPORT jint JNICALL MT(name)(JNIEnv *env, jobject obj, jint id) { \
    engine *e = engine_get(id); \
    return e ? e->field : -1; \
  }
GETTER(numMics, mics)
GETTER(numRefs, refs)
GETTER(numIns, ins)
GETTER(numOuts, outs)
GETTER(sampleRateIn, rate_in)
GETTER(sampleRateOut, rate_out)
GETTER(bitsPerSampleIn, bits_in)
GETTER(bitsPerSampleOut, bits_out)
GETTER(blockSizeIn, block_in)
GETTER(blockSizeOut, block_out)

JNIEXPORT jfloat JNICALL MT(getLook)(JNIEnv *env, jobject obj, jint id, jint ch) {
  engine *e = engine_get(id);
  return e && ch >= 0 && ch < e->outs ? e->look[ch] : NAN;
}

/* While the beam is locked the look stays. */
JNIEXPORT void JNICALL MT(setLook)(JNIEnv *env, jobject obj, jint id, jint ch, jfloat look) {
  engine *e = engine_get(id);
  if (e && ch >= 0 && ch < e->outs && !e->locked[0]) e->look[ch] = look;
}

/* Runs a block on float samples; in, aec and out are as engine_process wants them. */
static jint run(engine *e, float *in, float *aec, float *out) {
  return engine_process(e, in, aec, out) > 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL MT(process__I_3F_3F_3FI)(JNIEnv *env, jobject obj, jint id, jfloatArray datain,
                                                jfloatArray aecout, jfloatArray dataout, jint bs) {
  engine *e = engine_get(id);
  if (!e || !datain || bs != e->block_in) return -1;
  jfloat *in = (*env)->GetFloatArrayElements(env, datain, 0);
  jfloat *aec = aecout ? (*env)->GetFloatArrayElements(env, aecout, 0) : 0;
  jfloat *out = dataout ? (*env)->GetFloatArrayElements(env, dataout, 0) : 0;
  jint rc = run(e, in, aec, out);
  /* the input may be the output array: its copy is dropped before the output is kept */
  (*env)->ReleaseFloatArrayElements(env, datain, in, JNI_ABORT);
  if (aec) (*env)->ReleaseFloatArrayElements(env, aecout, aec, 0);
  if (out) (*env)->ReleaseFloatArrayElements(env, dataout, out, 0);
  return rc;
}

/* Signed little-endian integers of nbits, full scale 1.0. */
static void decode(const unsigned char *b, int nbits, int n, float *x) {
  int nbytes = nbits / 8;
  for (int i = 0; i < n; i++) {
    int q = 0;
    for (int k = 0; k < nbytes; k++) q |= b[i * nbytes + k] << (8 * k);
    q = (int) ((unsigned) q << (32 - nbits)) >> (32 - nbits);
    x[i] = (float) (q / ldexp(1.0, nbits - 1));
  }
}

static void encode(const float *x, int nbits, int n, unsigned char *b) {
  int nbytes = nbits / 8;
  double max = ldexp(1.0, nbits - 1);
  for (int i = 0; i < n; i++) {
    double v = floor(x[i] * max + 0.5);
    long long q = v >= max ? (long long) max - 1 : v < -max ? (long long) -max : (long long) v;
    for (int k = 0; k < nbytes; k++) b[i * nbytes + k] = (unsigned char) (q >> (8 * k));
  }
}

/* The integer paths: arrays of 16-bit samples, or bytes of the bits per sample of the conf. */
static jint run_int(JNIEnv *env, jint id, jarray datain, jarray aecout, jarray dataout, jint bs, int bits_in, int bits_out) {
  engine *e = engine_get(id);
  if (!e || !datain || bs != e->block_in) return -1;
  float *fin = malloc(sizeof(float) * e->ins * e->block_in);
  float *faec = aecout ? malloc(sizeof(float) * e->mics * e->block_out) : 0;
  float *fout = dataout ? malloc(sizeof(float) * e->outs * e->block_out) : 0;
  unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, datain, 0);
  decode(in, bits_in, e->ins * e->block_in, fin);
  (*env)->ReleasePrimitiveArrayCritical(env, datain, in, JNI_ABORT);
  jint rc = run(e, fin, faec, fout);
  if (aecout) {
    unsigned char *aec = (*env)->GetPrimitiveArrayCritical(env, aecout, 0);
    encode(faec, bits_out, e->mics * e->block_out, aec);
    (*env)->ReleasePrimitiveArrayCritical(env, aecout, aec, 0);
  }
  if (dataout) {
    unsigned char *out = (*env)->GetPrimitiveArrayCritical(env, dataout, 0);
    encode(fout, bits_out, e->outs * e->block_out, out);
    (*env)->ReleasePrimitiveArrayCritical(env, dataout, out, 0);
  }
  free(fin);
  free(faec);
  free(fout);
  return rc;
}

JNIEXPORT jint JNICALL MT(process__I_3S_3S_3SI)(JNIEnv *env, jobject obj, jint id, jshortArray datain,
                                                jshortArray aecout, jshortArray dataout, jint bs) {
  return run_int(env, id, datain, aecout, dataout, bs, 16, 16);
}

JNIEXPORT jint JNICALL MT(process__I_3B_3B_3BI)(JNIEnv *env, jobject obj, jint id, jbyteArray datain,
                                                jbyteArray aecout, jbyteArray dataout, jint bs) {
  engine *e = engine_get(id);
  return run_int(env, id, datain, aecout, dataout, bs, e ? e->bits_in : 16, e ? e->bits_out : 16);
}

JNIEXPORT jfloat JNICALL MT(estimateDOA)(JNIEnv *env, jobject obj, jint id) {
  engine *e = engine_get(id);
  return e ? e->doa : NAN;
}

JNIEXPORT void JNICALL MT(clearSSL)(JNIEnv *env, jobject obj, jint id) {
  engine *e = engine_get(id);
  if (e) e->doa = 0;
}

JNIEXPORT jint JNICALL MT(delay)(JNIEnv *env, jobject obj, jint id) {
  return 0;
}

JNIEXPORT jint JNICALL MT(volume)(JNIEnv *env, jobject obj, jint id, jint ch) {
  engine *e = engine_get(id);
  return e && ch >= 0 && ch < e->outs ? (jint) lroundf(e->volume[ch]) : -100;
}

/* The beam of all outputs locks at the look. */
JNIEXPORT void JNICALL MT(lockBeam)(JNIEnv *env, jobject obj, jint id, jfloat look) {
  engine *e = engine_get(id);
  if (!e) return;
  for (int o = 0; o < e->outs; o++) e->look[o] = look;
  e->locked[0] = 1;
}

JNIEXPORT void JNICALL MT(unlockBeam)(JNIEnv *env, jobject obj, jint id) {
  engine *e = engine_get(id);
  if (e) e->locked[0] = 0;
}

JNIEXPORT jboolean JNICALL MT(isBeamLocked)(JNIEnv *env, jobject obj, jint id) {
  engine *e = engine_get(id);
  return e && e->locked[0];
}

JNIEXPORT void JNICALL MT(testMicAmplitudeConsistency)(JNIEnv *env, jobject obj, jint id, jbooleanArray flags) {
  engine *e = engine_get(id);
  if (!e || !flags) return;
  jboolean *f = (*env)->GetBooleanArrayElements(env, flags, 0);
  engine_consistency(e, f);
  (*env)->ReleaseBooleanArrayElements(env, flags, f, 0);
}
