/*
 * STAND-IN engine core shared by libmellatro and libMellaTro: see engine.h.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

static engine instances[MAX_INSTANCES];

engine *engine_get(int id) {
  if (id < 0 || id >= MAX_INSTANCES || !instances[id].used) return 0;
  return &instances[id];
}

static int key(const char *line, const char *name, int *value) {
  size_t n = strlen(name);
  if (strncmp(line, name, n) != 0) return 0;
  line += n;
  while (*line == ' ' || *line == '\t') line++;
  if (*line != '=') return 0;
  *value = atoi(line + 1);
  return 1;
}

int engine_init(int id, const char *path) {
  if (id < 0 || id >= MAX_INSTANCES) return -1;
  FILE *f = fopen(path, "r");
  if (!f) return -2;
  engine e;
  memset(&e, 0, sizeof e);
  char line[256];
  while (fgets(line, sizeof line, f)) {
    char *s = line;
    while (*s == ' ' || *s == '\t') s++;
    if (*s == '#' || *s == '\n' || *s == '\0') continue;
    if (!(key(s, "inputs", &e.ins) || key(s, "outputs", &e.outs) || key(s, "mics", &e.mics)
          || key(s, "refs", &e.refs) || key(s, "block_in", &e.block_in)
          || key(s, "block_out", &e.block_out) || key(s, "rate_in", &e.rate_in)
          || key(s, "rate_out", &e.rate_out) || key(s, "bits_in", &e.bits_in)
          || key(s, "bits_out", &e.bits_out))) {
      fclose(f);
      return -3;
    }
  }
  fclose(f);
  if (e.mics <= 0 || e.refs < 0 || e.ins != e.mics + e.refs || e.ins > MAX_CHANNELS
      || e.outs <= 0 || e.outs > MAX_CHANNELS || e.block_in <= 0 || e.block_out <= 0
      || e.outs * e.block_out > e.ins * e.block_in || e.rate_in <= 0 || e.rate_out <= 0
      || e.bits_in % 8 || e.bits_in <= 0 || e.bits_in > 32
      || e.bits_out % 8 || e.bits_out <= 0 || e.bits_out > 32)
    return -3;
  e.used = 1;
  instances[id] = e;
  return 0;
}

void engine_free(int id) {
  if (id >= 0 && id < MAX_INSTANCES) instances[id].used = 0;
}

static float db(double power) {
  return power > 1e-10 ? (float) (10 * log10(power)) : -100.0f;
}

int engine_process(engine *e, const float *in, float *aec, float *out) {
  int clipped = 0;
  double pow[MAX_CHANNELS] = {0};
  /* samples at 16-bit full scale, or beyond, count as clipped */
  for (int i = 0; i < e->ins * e->block_in; i++)
    if (fabsf(in[i]) >= 32767.0f / 32768.0f) clipped++;
  for (int t = 0; t < e->block_in; t++)
    for (int m = 0; m < e->mics; m++) pow[m] += (double) in[t * e->ins + m] * in[t * e->ins + m];
  int loudest = 0;
  for (int m = 0; m < e->mics; m++) {
    e->micdb[m] = db(pow[m] / e->block_in);
    if (e->micdb[m] > e->micdb[loudest]) loudest = m;
  }
  /* mics taken as a ring, mic m at 360 m / mics degrees */
  e->doa = 360.0f * loudest / e->mics;
  if (e->doa > 180.0f) e->doa -= 360.0f;

  /* the outputs go to a scratch block first, since out may share memory with in */
  float *mix = malloc(sizeof(float) * e->block_out);
  float *mics = aec ? malloc(sizeof(float) * e->mics * e->block_out) : 0;
  double outpow = 0;
  for (int t = 0; t < e->block_out; t++) {
    int ti = (int) ((long) t * e->block_in / e->block_out);
    double sum = 0;
    for (int m = 0; m < e->mics; m++) {
      sum += in[ti * e->ins + m];
      if (mics) mics[t * e->mics + m] = in[ti * e->ins + m];
    }
    mix[t] = (float) (sum / e->mics);
    outpow += (double) mix[t] * mix[t];
  }
  for (int o = 0; o < e->outs; o++) e->volume[o] = db(outpow / e->block_out);
  if (out)
    for (int t = 0; t < e->block_out; t++)
      for (int o = 0; o < e->outs; o++) out[t * e->outs + o] = mix[t];
  if (aec) memcpy(aec, mics, sizeof(float) * e->mics * e->block_out);
  free(mix);
  free(mics);
  return clipped;
}

void engine_consistency(engine *e, unsigned char *flags) {
  double mean = 0;
  for (int m = 0; m < e->mics; m++) mean += e->micdb[m];
  mean /= e->mics;
  for (int m = 0; m < e->mics; m++) flags[m] = fabs(e->micdb[m] - mean) <= 3.0;
}
