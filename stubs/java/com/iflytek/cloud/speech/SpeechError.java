/*
 * STAND-IN for the iFlytek cloud speech SDK (recognition and synthesis), which no registry
 * serves: only the members that asr/IFlyASRSink and demo/flow/IFlyTTS call, working offline.
 */
package com.iflytek.cloud.speech;

/** An error of recognition or synthesis. */
public class SpeechError extends Exception {

  private static final long serialVersionUID = 1L;

  public SpeechError(String message, Throwable cause) {
    super(message, cause);
  }
}
