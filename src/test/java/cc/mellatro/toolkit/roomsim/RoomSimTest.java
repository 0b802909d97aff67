package cc.mellatro.toolkit.roomsim;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.mellatro.array.CartesianPoint;
import cc.mellatro.array.SensorArray;
import cc.mellatro.array.SphericalPoint;
import cc.mellatro.blas.BLAS;
import cc.mellatro.sio.ArraySignalSource;
import cc.mellatro.sio.DelayedSource;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RoomSimTest {

  @Test
  public void coordinatesRoundTripAndArrayDelaysLeadTowardsTheSource() {
    SphericalPoint p = new SphericalPoint(new CartesianPoint(new SphericalPoint(-135, 30, 2)));
    assertEquals(-135, p.getAzimuth(), 1e-9);
    assertEquals(30, p.getElevation(), 1e-9);
    assertEquals(2, p.getRadius(), 1e-12);
    CartesianPoint c = new CartesianPoint(new SphericalPoint(90, 0, 3));
    assertEquals(3, c.getY(), 1e-12);
    assertEquals(0, c.getX(), 1e-12);

    SensorArray array = new SensorArray();
    array.addElement(new CartesianPoint(0.0425, 0, 0));
    array.addElement(new CartesianPoint(-0.0425, 0, 0));
    SphericalPoint ahead = new SphericalPoint(0, 0, 3);
    assertEquals(-1.25e-4, array.timeDelay(0, ahead, 340), 1e-12);
    assertEquals(1.25e-4, array.timeDelay(1, ahead, 340), 1e-12);
    assertEquals(0, array.timeDelay(0, new SphericalPoint(90, 0, 3), 340), 1e-12);
  }

  @Test
  public void delayedSourceShiftsByFractionalAndNegativeDelays() throws Exception {
    double[] x = new double[200];
    for (int t = 0; t < x.length; t++) x[t] = Math.sin(2 * Math.PI * 0.05 * t);
    DelayedSource d = new DelayedSource(new ArraySignalSource(x));
    d.setDelay(2.5);
    double[] y = d.toArray((double[]) null);
    assertEquals(200, y.length);
    for (int t = 60; t < 140; t++) assertEquals(Math.sin(2 * Math.PI * 0.05 * (t - 2.5)), y[t], 2e-3);
    d = new DelayedSource(new ArraySignalSource(x));
    d.setDelay(-3);
    y = d.toArray((double[]) null);
    assertEquals(x[103], y[100], 1e-12);
    assertEquals(0, y[199], 1e-12);
  }

  @Test
  public void rirHasItsDirectPathPeakAtTheDistanceAndRefusesPointsOutside() {
    double[] room = {4, 5, 2.5};
    // 0.85 m at 340 m/s and 16 kHz is 40 samples.
    double[] h = RIRGenerator.rir(340, 16000, new double[] {1, 1, 1}, new double[] {1.85, 1, 1}, room, 0.35, 4096);
    assertEquals(4096, h.length);
    assertEquals(40, BLAS.maxIndex(h));
    assertEquals(1 / (4 * Math.PI * 0.85), h[40], 1e-3);
    double tail = 0;
    for (int t = 1000; t < 4096; t++) tail += h[t] * h[t];
    assertTrue("reverberant tail", tail > 0);
    assertNull(RIRGenerator.rir(340, 16000, new double[] {-0.04, 0, 0}, new double[] {1, 1, 1}, room, 0.35, 4096));
  }

  @Test
  public void distantTalkParamsMainPeaksFollowTheMicDelays() throws Exception {
    String out = stdout(() -> DistantTalkParams.main(null));
    assertTrue(out, out.contains("nummics = 7"));
    // Source at 135 degrees: mics 1 and 2 are nearer, 1.33 samples early; mics 0 and 3 late.
    String[] lines = out.trim().split("\n");
    int n = lines.length;
    int[] peaks = new int[4];
    for (int m = 0; m < 4; m++) peaks[m] = Integer.parseInt(lines[n - 4 + m].split(",")[0]);
    assertEquals(64, peaks[0]);
    assertEquals(62, peaks[1]);
    assertEquals(62, peaks[2]);
    assertEquals(64, peaks[3]);
  }

  @Test
  public void simulatorMainAndGeneratorConvolveSourcesWithDelayedPrototypes() throws Exception {
    double[] impulse = new double[400];
    impulse[50] = 0.5;
    writeWav(work("roomsim/resource/f1.wav"), 16000, 16, impulse);
    writeWav(work("roomsim/resource/Happy_L.wav"), 16000, 16, new double[400]);
    StringBuilder base = new StringBuilder();
    for (int i = 0; i < 64; i++) base.append(i == 10 ? "1 " : "0 ");
    Files.write(work("D:/tfsimulator/tfbase.txt").toPath(), (base + "\n" + base + "\n").getBytes("UTF-8"));

    DistantTalkSimulator.main(null);
    File simu = work("D:/tfsimulator/simu.wav");
    assertHeader(simu, 7, 16000, 400);
    double[][] y = readWav(simu);
    // Source 0 straight ahead at 3 m: mic 0 leads by 2 samples, mic 3 lags by 2, mic 6 is centred.
    assertEquals(58, BLAS.maxIndex(y[0]));
    assertEquals(62, BLAS.maxIndex(y[3]));
    assertEquals(60, BLAS.maxIndex(y[6]));
    assertEquals(0.5, y[6][60], 1e-4);

    DistantTalkParams params = new DistantTalkParams();
    params.numsrcs = 2;
    params.numrefs = 0;
    params.ptfpath = work("D:/tfsimulator/tfbase.txt").getPath();
    File out = new File(simu.getParentFile(), "generated");
    out.mkdirs();
    new SimulatedDataGenerator(params).generateData(out);
    assertHeader(new File(out, "t0i180.wav"), 7, 16000, 400);
    assertEquals(62, BLAS.maxIndex(readWav(new File(out, "t0i30.wav"))[3]));
  }
}
