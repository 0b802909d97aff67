/*
 * Checks the room simulator's parameter printout and its convolution output with tiny made-up
 * inputs. The inputs are one impulse source, one silent source, and a two-row text prototype
 * transfer function with a single 1 at tap 10. The peak position in each output channel then shows
 * the delay added for each mic. All files live under work(...) paths.
 */
package cc.mellatro.toolkit.roomsim;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.mellatro.blas.BLAS;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RoomSimTest {

  @Test
  public void distantTalkParamsMainPeaksFollowTheMicDelays() throws Exception {
    String out = stdout(() -> DistantTalkParams.main(null));
    assertTrue(out, out.contains("nummics = 7"));
    // Source at 135 degrees: mics 1 and 2 are nearer, 1.33 samples early; mics 0 and 3 late.
    String[] lines = out.trim().split("\n");
    int n = lines.length;
    int[] peaks = new int[4];
    // Reads the first comma-separated field of each of the last four printed lines as the peak
    // index of mics 0 to 3.
    for (int m = 0; m < 4; m++) peaks[m] = Integer.parseInt(lines[n - 4 + m].split(",")[0]);
    assertEquals(64, peaks[0]);
    assertEquals(62, peaks[1]);
    assertEquals(62, peaks[2]);
    assertEquals(64, peaks[3]);
  }

  @Test
  public void simulatorMainAndGeneratorConvolveSourcesWithDelayedPrototypes() throws Exception {
    double[] impulse = new double[400];
    // A single impulse of 0.5 at frame 50.
    impulse[50] = 0.5;
    writeWav(work("roomsim/resource/f1.wav"), 16000, 16, impulse);
    writeWav(work("roomsim/resource/Happy_L.wav"), 16000, 16, new double[400]);
    StringBuilder base = new StringBuilder();
    // 64 taps with 1 at tap 10 and 0 elsewhere; the file gets two identical rows.
    for (int i = 0; i < 64; i++) base.append(i == 10 ? "1 " : "0 ");
    Files.write(work("D:/tfsimulator/tfbase.txt").toPath(), (base + "\n" + base + "\n").getBytes("UTF-8"));

    DistantTalkSimulator.main(null);
    File simu = work("D:/tfsimulator/simu.wav");
    assertHeader(simu, 7, 16000, 400);
    double[][] y = readWav(simu);
    // Source 0 straight ahead at 3 m: mic 0 leads by 2 samples, mic 3 lags by 2, mic 6 is centred.
    assertEquals(58, BLAS.maxIndex(y[0]));
    assertEquals(62, BLAS.maxIndex(y[3]));
    // Impulse frame 50 plus prototype tap 10 puts the centred mic 6 at 60. Mics 0 and 3 sit 2
    // frames either side of it.
    assertEquals(60, BLAS.maxIndex(y[6]));
    // With a unit tap, the centred peak keeps the source's 0.5.
    assertEquals(0.5, y[6][60], 1e-4);

    DistantTalkParams params = new DistantTalkParams();
    params.numsrcs = 2;
    params.numrefs = 0;
    params.ptfpath = work("D:/tfsimulator/tfbase.txt").getPath();
    File out = new File(simu.getParentFile(), "generated");
    out.mkdirs();
    new SimulatedDataGenerator(params).generateData(out);
    // Generated files are named with a t and an i number, such as t0i180 and t0i30.
    assertHeader(new File(out, "t0i180.wav"), 7, 16000, 400);
    assertEquals(62, BLAS.maxIndex(readWav(new File(out, "t0i30.wav"))[3]));

    // a measured transfer function with a mic gain is scaled the same each time it is asked for
    DistantTalkParams measured = new DistantTalkParams();
    measured.rtfpath = work("D:/tfsimulator/tfbase.txt").getPath();
    measured.setMicGainDB(0, 6);
    // Asking for the same transfer function twice must give the same tap value, so the gain must
    // not build up across calls.
    assertEquals(measured.tf(0, 0)[10], measured.tf(0, 0)[10], 0);
  }
}
