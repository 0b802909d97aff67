/*
 * STAND-IN for the iFlytek cloud speech SDK (recognition and synthesis), which no registry
 * serves: only the members that asr/IFlyASRSink and demo/flow/IFlyTTS call, working offline.
 */
package com.iflytek.cloud.speech;

/** A piece of recognized text. */
public class RecognizerResult {

  private final String text;

  public RecognizerResult(String text) {
    this.text = text;
  }

  public String getResultString() {
    return text;
  }
}
