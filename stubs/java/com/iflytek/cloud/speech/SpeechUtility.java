/*
 * STAND-IN for the iFlytek cloud speech SDK (recognition and synthesis), which no registry
 * serves: only the members that asr/IFlyASRSink and demo/flow/IFlyTTS call, working offline.
 */
package com.iflytek.cloud.speech;

/** Takes the application settings; the stand-in needs none. */
public class SpeechUtility {

  private final String params;

  private SpeechUtility(String params) {
    this.params = params;
  }

  public static SpeechUtility createUtility(String params) {
    return new SpeechUtility(params);
  }

  @Override
  public String toString() {
    return params;
  }
}
