/*
 * STAND-IN for the iFlytek cloud speech SDK (recognition and synthesis), which no registry
 * serves: only the members that asr/IFlyASRSink and demo/flow/IFlyTTS call, working offline.
 */
package com.iflytek.cloud.speech;

/** Callbacks of a synthesis to a file, called on the synthesis thread. */
public interface SynthesizeToUriListener {

  void onBufferProgress(int progress);

  void onSynthesizeCompleted(String uri, SpeechError error);
}
