/*
 * STAND-IN for the native AFE (beamforming) engines behind afe/AFE (libmellatro) and
 * mellatro/MellaTro (libMellaTro). An engine is not rebuilt here: each output channel is the
 * plain mean of the mic channels, and the echo-cancelled mic signals are the mics unchanged.
 * The conf file holds "key = value" lines; see stubs/conf/afe.conf. No licence is checked.
 */
#ifndef ENGINE_H
#define ENGINE_H

#define MAX_INSTANCES 8
#define MAX_CHANNELS 64

typedef struct {
  int used;
  int ins, outs, mics, refs;       /* channels; ins = mics + refs */
  int block_in, block_out;         /* samples per channel and block */
  int rate_in, rate_out, bits_in, bits_out;
  float look[MAX_CHANNELS];        /* look direction per output, degrees */
  int locked[MAX_CHANNELS];        /* beam lock per output */
  float volume[MAX_CHANNELS];      /* level of each output in the last block, dB */
  float micdb[MAX_CHANNELS];       /* level of each mic in the last block, dB */
  float doa;                       /* direction of the loudest mic in the last block */
} engine;

/* The instance of an id, or 0 for a bad or free id. */
engine *engine_get(int id);

/* Reads the conf file; 0 on success, -1 for a bad id, -2 for a missing file, -3 for bad keys. */
int engine_init(int id, const char *path);

void engine_free(int id);

/*
 * One block: in holds ins * block_in interleaved samples; out (outs * block_out) and aec
 * (mics * block_out) may be null and may be the same memory as in.
 * Returns the number of clipped input samples.
 */
int engine_process(engine *e, const float *in, float *aec, float *out);

/* Mics whose level lies within 3 dB of the mean mic level. */
void engine_consistency(engine *e, unsigned char *flags);

#define ENGINE_VERSION "stand-in 1.0 (mean of the mic channels)"
#define ENGINE_LICENCE "stand-in: no licence needed"

/* The JNI functions that both libraries have, NAME(x) giving the JNI name of x. */
#define ENGINE_JNI_COMMON(NAME) \
  JNIEXPORT jint JNICALL NAME(maxNumInstances)(JNIEnv *env, jclass cls) { \
    return MAX_INSTANCES; \
  } \
  JNIEXPORT jint JNICALL NAME(init)(JNIEnv *env, jobject obj, jint id, jstring conf) { \
    const char *path = (*env)->GetStringUTFChars(env, conf, 0); \
    int rc = engine_init(id, path); \
    (*env)->ReleaseStringUTFChars(env, conf, path); \
    return rc; \
  } \
  JNIEXPORT void JNICALL NAME(free)(JNIEnv *env, jobject obj, jint id) { \
    engine_free(id); \
  } \
  JNIEXPORT jstring JNICALL NAME(version)(JNIEnv *env, jobject obj, jint id) { \
    return (*env)->NewStringUTF(env, ENGINE_VERSION); \
  } \
  JNIEXPORT jstring JNICALL NAME(licenceInfo)(JNIEnv *env, jobject obj, jint id) { \
    return (*env)->NewStringUTF(env, ENGINE_LICENCE); \
  }

#endif
