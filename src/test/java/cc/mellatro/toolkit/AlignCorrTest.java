/*
 * Runs Align and Corr on seeded noise. Align must find the 37-sample lead of a late copy and write
 * the input without it; Corr must report the lags between the channels of a three-channel file.
 */
package cc.mellatro.toolkit;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both tools plot the correlation, so they run under a display (Xvfb in CI). */
public class AlignCorrTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The fixed seed gives the same noise on every run, and rounding to 16-bit steps makes a WAV
   * round trip exact, so the aligned file can be compared with tolerance 0.
   */
  private static double[] noise(int n) {
    Random r = new Random(9);
    double[] x = new double[n];
    for (int i = 0; i < n; i++) x[i] = Math.round(r.nextGaussian() * 3000) / 32768.0;
    return x;
  }

  @Test
  public void alignDropsTheLeadOfALateRecording() throws Exception {
    double[] x = noise(3000);
    // 37 zeros followed by x, so the aligned output should be 3000 samples long.
    double[] late = new double[3037];
    System.arraycopy(x, 0, late, 37, 3000);
    File target = writeWav(tmp.newFile("target.wav"), 1000, 16, x);
    File input = writeWav(tmp.newFile("input.wav"), 1000, 16, late);
    String out = stdout(() -> new Align().exec(target.getPath(), input.getPath()));
    assertTrue(out, out.startsWith("37\nCompleted."));
    File aligned = new File(tmp.getRoot(), "input_aligned.wav");
    assertHeader(aligned, 1, 1000, 3000);
    assertArrayEquals(x, readWav(aligned)[0], 0);
  }

  @Test
  public void corrPrintsTheLagBetweenChannels() throws Exception {
    double[] x = noise(2000);
    double[] y = new double[2000];
    // y is x delayed by 5 samples; at 16 kHz, 5 / 16000 s = 0.3125 ms.
    System.arraycopy(x, 0, y, 5, 1995);
    File f = writeWav(tmp.newFile("pair.wav"), 16000, 16, x, y, x);
    String two = stdout(() -> new Corr().exec(f.getPath(), "1", "0", "20"));
    assertTrue(two, two.contains("offset=5 (0.3125 ms)"));
    String all = stdout(() -> new Corr().exec(f.getPath()));
    // Channel 2 equals x, so the pairs (0,1) and (1,2) show the same 5-sample lag with opposite
    // signs, and (0,2) shows 0.
    assertTrue(all, all.contains("0, 1\t\t-5 (-0.3125 ms)\n0, 2\t\t0 (0.0000 ms)\n1, 2\t\t5 (0.3125 ms)"));
  }
}
