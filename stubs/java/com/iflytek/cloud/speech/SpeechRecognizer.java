/*
 * STAND-IN for the iFlytek cloud speech SDK (recognition and synthesis), which no registry
 * serves: only the members that asr/IFlyASRSink and demo/flow/IFlyTTS call, working offline.
 */
package com.iflytek.cloud.speech;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.Pcm;

/**
 * Recognizes 16-bit mono PCM written with writeAudio. A session ends when 1 s of silence
 * (below -40 dBFS) follows speech, or at stopListening; its one result describes the speech it
 * heard, as "语音1.2秒" (zh_cn) or "speech of 1.2 seconds" (en_us).
 */
public class SpeechRecognizer {

  private static final byte[] END = new byte[0];

  private final Map<String, String> params = new HashMap<>();
  private Session session = null;

  public static SpeechRecognizer createRecognizer() {
    return new SpeechRecognizer();
  }

  public synchronized boolean setParameter(String key, String value) {
    if (value == null) params.remove(key);
    else params.put(key, value);
    return true;
  }

  public synchronized void startListening(RecognizerListener listener) {
    cancel();
    session = new Session(listener, Integer.parseInt(params.getOrDefault("sample_rate", "16000")),
        "en_us".equals(params.get("language")));
    session.start();
  }

  /** Queues audio of the running session; false when no session listens. */
  public synchronized boolean writeAudio(byte[] data, int off, int len) {
    if (!isListening()) return false;
    byte[] b = new byte[len];
    System.arraycopy(data, off, b, 0, len);
    session.queue.add(b);
    return true;
  }

  /** Ends the audio of the session; its result follows on the session's thread. */
  public synchronized void stopListening() {
    if (session != null) session.queue.add(END);
    session = null;
  }

  /** Ends the session without a result. */
  public synchronized void cancel() {
    if (session != null) {
      session.canceled = true;
      session.queue.add(END);
    }
    session = null;
  }

  public synchronized boolean isListening() {
    return session != null && session.listening;
  }

  private static class Session extends Thread {

    final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    volatile boolean listening = true;
    volatile boolean canceled = false;
    private final RecognizerListener listener;
    private final int framelen;
    private final double fs;
    private final boolean english;

    Session(RecognizerListener listener, int fs, boolean english) {
      this.listener = listener;
      this.fs = fs;
      this.framelen = fs / 100;
      this.english = english;
    }

    @Override
    public void run() {
      short[] frame = new short[framelen];
      byte[] pending = new byte[0];
      long idx = 0, first = -1, last = -1;
      try {
        while (listening) {
          byte[] b = queue.take();
          if (b == END) break;
          byte[] all = new byte[pending.length + b.length];
          System.arraycopy(pending, 0, all, 0, pending.length);
          System.arraycopy(b, 0, all, pending.length, b.length);
          int off = 0;
          for (; off + 2 * framelen <= all.length && listening; off += 2 * framelen, idx++) {
            for (int i = 0; i < framelen; i++)
              frame[i] = (short) ((all[off + 2 * i] & 0xff) | (all[off + 2 * i + 1] << 8));
            double db = Pcm.dbfs(frame, 0, framelen);
            if (db > -40) {
              if (first < 0) {
                first = idx;
                listener.onBeginOfSpeech();
              }
              last = idx;
            } else if (first >= 0 && idx - last >= 100) {
              listening = false;
            }
          }
          pending = new byte[all.length - off];
          System.arraycopy(all, off, pending, 0, pending.length);
          listener.onVolumeChanged((int) Math.max(0, Math.min(30, (Pcm.dbfs(frame, 0, framelen) + 60) / 2)));
        }
      } catch (InterruptedException e) {
        canceled = true;
      }
      listening = false;
      if (canceled) return;
      listener.onEndOfSpeech();
      double seconds = first < 0 ? 0 : (last - first + 1) * framelen / fs;
      String text = first < 0 ? "" : english ? String.format("speech of %.1f seconds", seconds)
          : String.format("语音%.1f秒", seconds);
      // There is one final result per session. This stub never calls onError or onEvent.
      listener.onResult(new RecognizerResult(text), true);
    }
  }
}
