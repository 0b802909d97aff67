/*
 * STAND-IN for the iFlytek cloud speech SDK (recognition and synthesis), which no registry
 * serves: only the members that asr/IFlyASRSink and demo/flow/IFlyTTS call, working offline.
 */
package com.iflytek.cloud.speech;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import stubs.Pcm;

/**
 * Synthesizes text into 16 kHz 16-bit mono PCM: one tone per character, its pitch taken from the
 * character, its length from "speed" (50 gives 0.2 s) and its level from "volume".
 */
public class SpeechSynthesizer {

  private final Map<String, String> params = new HashMap<>();

  public static SpeechSynthesizer createSynthesizer() {
    return new SpeechSynthesizer();
  }

  public synchronized boolean setParameter(String key, String value) {
    if (value == null) params.remove(key);
    else params.put(key, value);
    return true;
  }

  /** Writes the speech of the text to the file on a thread of its own, then calls back. */
  public void synthesizeToUri(String text, String uri, SynthesizeToUriListener listener) {
    double charlen;
    double amp;
    synchronized (this) {
      // Only speed and volume are read. voice_name and other SDK parameters have no effect here.
      charlen = 0.2 * 50 / Double.parseDouble(params.getOrDefault("speed", "50"));
      amp = 0.6 * Double.parseDouble(params.getOrDefault("volume", "50")) / 100;
    }
    new Thread(() -> {
      SpeechError error = null;
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(uri))) {
        int n = (int) (16000 * charlen);
        for (int c : text.codePoints().toArray()) {
          double f = 200 + (c % 40) * 20;
          for (int t = 0; t < n; t++) {
            double env = Math.min(1, Math.min(t, n - 1 - t) / 160.0);
            Pcm.writeInt(out, Math.round(32767 * amp * env * Math.sin(2 * Math.PI * f * t / 16000)), 2);
          }
        }
        listener.onBufferProgress(100);
      } catch (IOException e) {
        error = new SpeechError("Failed to write " + uri, e);
      }
      listener.onSynthesizeCompleted(uri, error);
    }).start();
  }
}
