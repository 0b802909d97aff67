/*
 * Runs the Snowboy wake tools on burst signals. The batch SnowBoyWakeTest gets a WAV file and a
 * raw PCM copy of the same signal, and the live sink gets a captured WAV. The tests check the
 * logs, the names of the saved utterance and mask files, and the contents of both.
 */
package cc.mellatro.wake;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.bursts;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writePcm16;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Snowboy wake detection with the detector stand-in. */
public class SnowBoyTest {

  /**
   * The detector's constructor throws if either of these paths is not an existing file.
   */
  private static final String RES = "lib/snowboy/resources/common.res";
  private static final String MODEL = "lib/snowboy/resources/alexa48_tdnnl9r7_6x256.umdl";

  @Test
  public void wakeTestSavesEachWakeAndTheMask() throws Exception {
    double[] x = bursts(16000, 0.5, 0, 1.0, 0.3, 0.5, 0, 2.0, 0.3, 0.5, 0);
    File in = writeWav(work("snowboy/in/a.wav"), 16000, 16, x);
    short[] pcm = new short[x.length];
    // Rounds each sample to 16-bit, so the raw copy carries the same signal as the WAV.
    for (int t = 0; t < x.length; t++) pcm[t] = (short) Math.round(x[t] * 32768);
    writePcm16(work("snowboy/in/b.pcm"), pcm);
    File out = work("snowboy/out/old.wav");
    // A file already in the output folder; the expected listing does not include it.
    out.createNewFile();
    String log = stdout(() -> new SnowBoyWakeTest().exec(in.getParent(), out.getParent(), RES, MODEL, "0.6"));
    assertTrue(log, log.contains("File: a.wav, completed, waked: 1\n"));
    assertTrue(log, log.contains("File: b.pcm, completed, waked: 1\n"));
    assertTrue(log, log.endsWith("Total waked: 2\n"));
    String[] names = out.getParentFile().list();
    Arrays.sort(names);
    assertArrayEquals(new String[] {"a.wav_wakemask.wav", "b.pcm_wakemask.wav",
        "file(a.wav)_wake(0000)_begin(12599)_end(25599).wav",
        "file(b.pcm)_wake(0000)_begin(12599)_end(25599).wav"}, names);
    File utt = new File(out.getParent(), names[2]);
    // The bounds are inclusive: 25599 − 12599 + 1 = 13001 frames.
    assertHeader(utt, 1, 16000, 13001);
    // Input frame 20000 lands at offset 20000 − 12599 in the utterance.
    assertEquals(x[20000], readWav(utt)[0][20000 - 12599], 1e-4);
    double[] mask = readWav(new File(out.getParent(), "a.wav_wakemask.wav"))[0];
    assertEquals(x.length, mask.length);
    // the quiet block after the 1 s burst, 1.5 to 1.6 s, carries the detection
    for (int t = 0; t < mask.length; t++) assertEquals("t=" + t, t == 25599 ? 32767 / 32768.0 : 0, mask[t], 0);
  }

  @Test
  public void liveSnowBoyMainPrintsWakeEvents() throws Exception {
    double[] x = bursts(16000, 0.3, 0, 0.8, 0.2, 0.4, 0, 0.3, 0.2, 0.4, 0);
    System.setProperty("stubs.capture", writeWav(work("capture/snowboy.wav"), 16000, 16, x).getPath());
    String out = stdout(() -> SnowBoyWakeSink.main(null));
    // only the 0.8 s burst is long enough; it ends in the block of 1.1 to 1.2 s
    assertTrue(out, out.matches("Waked! chidx=0, start=6199, stop=19199, score=[^,]+, doa=-181\\.0\n"));
  }
}
