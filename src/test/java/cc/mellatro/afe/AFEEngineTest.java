/*
 * Checks the AFE wrappers from the outside. It covers the banner that AFE.main prints and the
 * blocking and averaging AFESink applies between a WAV source and an ArraySignalSink. It also
 * covers the refusal of a missing conf or a sink of the wrong width, and the ApplyAFEOnShortUtt
 * tool over a folder holding a WAV and a raw file. Expected lengths follow from output in whole
 * 256-frame blocks, and expected values from the output being the mean of mics 0 to 6.
 */
package cc.mellatro.afe;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.readPcm16;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.tone;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writePcm16;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cc.mellatro.sio.ArraySignalSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.toolkit.ApplyAFEOnShortUtt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** The AFE wrappers with the native engine stand-in (8 inputs: 7 mics and a reference; 1 output). */
public class AFEEngineTest {

  /**
   * A relative path, resolved against the working directory the tests run in.
   */
  static final File CONF = new File("../../stubs/conf/afe.conf");

  /** Mics 0 to 6 carry the tone scaled by (m + 1) / 7, the reference carries noise. */
  static double[][] micTone(int n) {
    double[][] x = new double[8][];
    double[] s = tone(500, 16000, n, 0.2);
    for (int m = 0; m < 7; m++) {
      x[m] = new double[n];
      // Rounding to a multiple of 1/32768 keeps each mic sample on the 16-bit grid, so the WAV
      // holds exactly these values; mic 6 gets the tone unscaled, mic 0 one seventh of it.
      for (int t = 0; t < n; t++) x[m][t] = Math.round(s[t] * (m + 1) / 7 * 32768) / 32768.0;
    }
    x[7] = tone(3000, 16000, n, 0.5);
    return x;
  }

  @Test
  public void afeMainOpensTheEngineAndDescribesIt() throws Exception {
    // main reads its conf from a fixed location, so the test conf is copied there first,
    // overwriting any copy from an earlier run.
    Files.copy(CONF.toPath(), work("D:/data/conf/example_store_mode.conf").toPath(), StandardCopyOption.REPLACE_EXISTING);
    String out = stdout(() -> AFE.main(null));
    assertTrue(out, out.startsWith("The AFE (Advanced Front-End) tool. Example Acoustics Inc.\nVersion: "));
  }

  @Test
  public void sinkPassesTheOutputsOfWholeBlocks() throws Exception {
    File in = writeWav(work("afe/mics.wav"), 16000, 16, micTone(600));
    ArraySignalSink out = new ArraySignalSink(1);
    AFESink afe = new AFESink(CONF, out);
    afe.process(new LightWaveSource(in));
    // two whole blocks of 256 frames; the rest waits for a full block
    double[] y = out.toArray((double[]) null);
    // 600 frames give 600 / 256 = 2 whole blocks, 512 samples; the last 88 frames produce nothing
    // yet.
    assertEquals(512, y.length);
    double[][] x = readWav(in);
    double mean = 0;
    for (int m = 0; m < 7; m++) mean += x[m][300];
    // the engine stand-in's output: the mean of the mics
    assertEquals(mean / 7, y[300], 1e-6);
    afe.close();
  }

  @Test
  public void wrongConfsAndSinksAreRefusedAndFreeTheirSlots() throws Exception {
    // more refusals than the engine has instance slots
    for (int i = 0; i < 5; i++) {
      try {
        new AFESink(new File("missing.conf"), null);
        fail();
      } catch (java.io.IOException e) {
        assertEquals("Failed to initialize AFE, return code: -2", e.getMessage());
      }
      try {
        new AFESink(CONF, new ArraySignalSink(2));
        fail();
      } catch (IllegalArgumentException e) {
        assertEquals("No. of AFE channels not match: 2, 1", e.getMessage());
      }
    }
    // This construction succeeds only if none of the ten refused ones above kept an instance slot.
    new AFESink(CONF, null).close();
  }

  @Test
  public void applyAfeOnShortUttRunsEachFileRepeatedly() throws Exception {
    File in = work("afe/utts/a.wav");
    writeWav(in, 16000, 16, micTone(300));
    short[] pcm = new short[8 * 200];
    // Interleaved 8-channel frames: mics 0 to 6 hold 700, the reference stays 0.
    for (int t = 0; t < 200; t++) for (int m = 0; m < 7; m++) pcm[8 * t + m] = 700;
    writePcm16(work("afe/utts/b.raw"), pcm);
    File out = work("afe/out/x").getParentFile();
    new ApplyAFEOnShortUtt().exec(CONF.getPath(), in.getParent(), out.getPath(), "3");
    // 900 frames in three passes: three whole blocks of 256
    assertHeader(new File(out, "a.wav"), 1, 16000, 768);
    double[] b = readPcm16(new File(out, "b.raw"));
    // 200 frames run three times make 600, so two whole blocks of 256, 512 samples, each the mean
    // of seven 700s.
    assertEquals(512, b.length);
    assertEquals(700 / 32768.0, b[511], 1e-6);
  }
}
