/*
 * Runs the sio test mains with no arguments, so each one reads and writes its own fixed paths; the
 * tests first create the inputs through work(...). Afterwards they read the outputs back to check
 * channel counts, lengths, rates and samples, or compare the lines that were printed.
 */
package cc.mellatro.sio;

import static cc.mellatro.TestAudio.F1;
import static cc.mellatro.TestAudio.F2;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.soundConnStream;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.tone;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeSoundConnWav;
import static cc.mellatro.TestAudio.writePcm16;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** The test mains of the sio classes, run as they are. */
public class SioMainsTest {

  /**
   * Only frame 3 is checked: channels 0 to 9 should hold 100 to 1000 and channels 10 and 11 the
   * flags F1 and F2, except that channel 0 is expected at 103/32768.
   */
  private static void assertDecoded12(double[][] y, int frames) {
    assertEquals(12, y.length);
    assertEquals(frames, y[0].length);
    double[] expected = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, F1, F2};
    for (int m = 0; m < 12; m++) {
      assertEquals("channel " + m, expected[m] / 32768.0 + (m == 0 ? 3 / 32768.0 : 0), y[m][3], 1e-12);
    }
  }

  @Test
  public void soundConnSourceMainDecodesARecordingInto12Channels() throws Exception {
    writeSoundConnWav(work("D:/Untitled.wav"), soundConnStream(40, 4));
    assertTrue(stdout(() -> SoundConnSource.main(null)).contains("Completed."));
    assertEquals(16000f, new LightWaveSource(work("D:/sc.wav")).samplingRate(), 0);
    assertDecoded12(readWav(work("D:/sc.wav")), 40);
  }

  @Test
  public void soundConnDataParserMainSkipsSilenceAndDecodes() throws Exception {
    short[] s = soundConnStream(30, 0);
    // Putting 120 zero samples ahead of the stream makes the parser skip them, yet 30 frames must
    // still be decoded.
    short[] withSilence = new short[s.length + 120];
    System.arraycopy(s, 0, withSilence, 120, s.length);
    writePcm16(work("E:/data/research/dataset/示例客户/2017-11-01_示例厂电视场景录音/4元/5.pcm"), withSilence);
    SoundConnDataParser.main(null);
    assertDecoded12(readWav(work("D:/sc.wav")), 30);
  }

  @Test
  public void soundConnSource6chMainFindsTheFlagsAndKeepsSixChannels() throws Exception {
    // Two leading samples shift the six-sample frames, so the flags F1 and F2 have to be found;
    // channel 3 is 40 + t, which gives 45 at frame 5.
    short[] s = new short[2 + 6 * 20];
    for (int t = 0; t < 20; t++) {
      short[] f = {10, 20, 30, (short) (40 + t), F1, F2};
      System.arraycopy(f, 0, s, 2 + 6 * t, 6);
    }
    writePcm16(work("D:/录音.pcm"), s);
    SoundConnSource6ch.main(null);
    double[][] y = readWav(work("D:/sc6ch.wav"));
    assertEquals(6, y.length);
    assertEquals(20, y[0].length);
    assertEquals(45 / 32768.0, y[3][5], 1e-12);
    assertEquals(F1 / 32768.0, y[4][5], 1e-12);
  }

  @Test
  public void gainControlSourceMainWritesThreeGainedCopies() throws Exception {
    // This is a 0.3 amplitude 440 Hz tone of 1600 samples at 16 kHz.
    double[] x = tone(440, 16000, 1600, 0.3);
    writeWav(work("data/16k干净语音/f1.wav"), 16000, 16, x);
    String out = stdout(() -> GainControlSource.main(null));
    assertTrue(out, out.contains("Channel: 1, gain (dB): -5.0"));
    double[][] y = readWav(work("D:/gain.wav"));
    assertEquals(3, y.length);
    assertEquals(1600, y[0].length);
    // The ratios are -5 dB as 10^(-5/20) = sqrt(10^-0.5), about 0.562, and +5 dB, about 1.778,
    // each taken against channel 0.
    assertEquals(Math.sqrt(Math.pow(10, -0.5)), y[1][100] / y[0][100], 1e-3);
    assertEquals(Math.sqrt(Math.pow(10, 0.5)), y[2][100] / y[0][100], 1e-3);
  }

  @Test
  public void arrayChannelAdaptiveGaussianAndPipedMainsPrintTheirFrames() throws Exception {
    String arr = stdout(() -> ArraySignalSource.main(null));
    // The interleaved line shows two channels, 1 to 5 and 6 to 10, taken frame by frame.
    assertTrue(arr, arr.contains("[5.0, 10.0]\n[1.0, 6.0, 2.0, 7.0, 3.0, 8.0, 4.0, 9.0, 5.0, 10.0]"));
    assertEquals("[1.0, 2.0, 3.0]\n[4.0, 5.0, 6.0]\n[7.0, 8.0, 9.0]\n",
        stdout(() -> ChannelAdaptiveSource.main(null)));
    assertEquals(10, stdout(() -> GaussianNoiseSource.main(null)).trim().split("\n").length);
    String piped = stdout(() -> PipedSink.main(null));
    assertTrue(piped, piped.startsWith("[0.0]\n[1.0]\n"));
    assertTrue(piped, piped.endsWith("Completed.\n"));
  }

  /**
   * Correlates x with a cosine and a sine at freq from sample from onward; twice the magnitude
   * divided by the count gives the peak amplitude of that sinusoid, for example 0.3 for the 1 kHz
   * part.
   */
  private static double amplitudeAt(double[] x, double freq, double fs, int from) {
    double re = 0, im = 0;
    for (int t = from; t < x.length; t++) {
      re += x[t] * Math.cos(2 * Math.PI * freq * t / fs);
      im += x[t] * Math.sin(2 * Math.PI * freq * t / fs);
    }
    return 2 * Math.hypot(re, im) / (x.length - from);
  }

  @Test
  public void halfSamplingSinkMainKeepsOneKilohertzAndRemovesSix() throws Exception {
    double[] x = tone(1000, 16000, 16000, 0.3);
    double[] hi = tone(6000, 16000, 16000, 0.3);
    // The input is 1 s at 16 kHz with 0.3 at 1 kHz plus 0.3 at 6 kHz.
    for (int t = 0; t < x.length; t++) x[t] += hi[t];
    writeWav(work("data/16k干净语音/f1.wav"), 16000, 16, x);
    HalfSamplingSink.main(null);
    assertEquals(8000f, new LightWaveSource(work("D:/y.wav")).samplingRate(), 0);
    double[] y = readWav(work("D:/y.wav"))[0];
    // every input sample comes through: half as many out
    assertEquals(8000, y.length);
    // Starting at sample 200 leaves the start of the output out of the measure.
    assertEquals(0.3, amplitudeAt(y, 1000, 8000, 200), 0.01);
    // 6 kHz folds to 2 kHz at 8 kHz unless it is filtered out first.
    assertTrue(amplitudeAt(y, 2000, 8000, 200) < 0.003);
  }

  @Test
  public void convMixerMainPassesBothFilesThroughIdentityFilters() throws Exception {
    double[] f1 = tone(300, 16000, 5000, 0.2), m1 = tone(700, 16000, 5000, 0.4);
    writeWav(work("data/16k干净语音/f1.wav"), 16000, 16, f1);
    writeWav(work("data/16k干净语音/m1.wav"), 16000, 16, m1);
    ConvMixer.main(null);
    double[][] y = readWav(work("D:/convmixer.wav"));
    // The comparison is with the files read back rather than with f1 and m1, because writing
    // rounds each sample to 16 bits.
    assertArrayEquals(readWav(work("data/16k干净语音/f1.wav"))[0], y[0], 0);
    assertArrayEquals(readWav(work("data/16k干净语音/m1.wav"))[0], y[1], 0);
  }
}
