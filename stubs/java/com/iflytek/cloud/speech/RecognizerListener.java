/*
 * STAND-IN for the iFlytek cloud speech SDK (recognition and synthesis), which no registry
 * serves: only the members that asr/IFlyASRSink and demo/flow/IFlyTTS call, working offline.
 */
package com.iflytek.cloud.speech;

/** Callbacks of a recognition session, called on the session's own thread. */
public interface RecognizerListener {

  void onBeginOfSpeech();

  void onEndOfSpeech();

  void onError(SpeechError error);

  void onEvent(int eventType, int arg1, int arg2, String obj);

  void onResult(RecognizerResult result, boolean isLast);

  void onVolumeChanged(int volume);
}
