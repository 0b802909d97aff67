/*
 * STAND-IN for the Snowboy hotword detector (Java side of its JNI library), which no registry
 * serves: only the members that wake/SnowBoyWakeSink calls. The "hotword" is a burst of sound of
 * 0.5 to 1.5 s: blocks are loud above a level set by the sensitivity (-60 dBFS at 1, -20 dBFS at
 * 0) after the audio gain, and the detection comes with the first quiet block after the burst.
 */
package ai.kitt.snowboy;

import java.io.File;

/** Detects bursts of sound in blocks of 16 kHz 16-bit samples. */
public class SnowboyDetect {

  private double sensitivity = 0.5;
  private double gain = 1.0;
  /** Samples of loud audio in the current burst. */
  private long loud = 0;

  /**
   * @param resource the common resource file
   * @param model the hotword model file
   */
  public SnowboyDetect(String resource, String model) {
    for (String path : new String[] {resource, model})
      if (!new File(path).isFile()) throw new IllegalArgumentException("Cannot read " + path);
  }

  /**
   * Only one value is read. Snowboy's comma-separated list, one value per hotword, throws
   * NumberFormatException here.
   */
  public void SetSensitivity(String sensitivity) {
    this.sensitivity = Double.parseDouble(sensitivity);
  }

  public void SetAudioGain(float gain) {
    this.gain = gain;
  }

  /**
   * @return -2 for a quiet block, 0 for sound, 1 when a hotword-long burst has just ended
   */
  public int RunDetection(short[] data, int length) {
    double power = 0;
    for (int i = 0; i < length; i++) power += gain * data[i] * gain * data[i];
    double db = 10 * Math.log10(power / length / (32768.0 * 32768.0) + 1e-20);
    if (db > -60 + 40 * (1 - sensitivity)) {
      loud += length;
      return 0;
    }
    double seconds = loud / 16000.0;
    loud = 0;
    return seconds >= 0.5 && seconds <= 1.5 ? 1 : -2;
  }
}
