/*
 * Checks the MellaTro main and constructor against one conf file, which is copied to the name main
 * expects before main runs. One test writes an interleaved raw PCM input, runs main and checks
 * both the printed levels and the written output file. The other makes the constructor fail
 * repeatedly before it builds one that works, then checks that a look set before locking the beam
 * is still there after the lock.
 */
package cc.mellatro.mellatro;

import static cc.mellatro.TestAudio.readPcm16;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writePcm16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** The MellaTro test main with the native engine stand-in (2 mics, 1 reference, 2 beams, blocks of 256). */
public class MellaTroTest {

  static final File CONF = new File("../../stubs/conf/mellatro.conf");

  @Test
  public void mainProcessesTheRawFileAndPrintsVolumes() throws Exception {
    Files.copy(CONF.toPath(), work("D:/200_401.conf").toPath(), StandardCopyOption.REPLACE_EXISTING);
    // There are three interleaved channels of 600 frames: the two mics alternate +-3000 and
    // +-1000, and the third channel is left at zero.
    short[] in = new short[3 * 600];
    for (int t = 0; t < 600; t++) {
      in[3 * t] = (short) (t % 2 == 0 ? 3000 : -3000);
      in[3 * t + 1] = (short) (t % 2 == 0 ? 1000 : -1000);
    }
    writePcm16(work("D:/music(65dBA)-move-001.pcm"), in);
    String out = stdout(() -> MellaTro.main(null));
    // the mean of the mics is +-2000, -24 dB of full scale
    assertEquals("-24 -24\n-24 -24\ndelay=0\nCompleted.\n", out);
    double[] y = readPcm16(work("D:/testscjava.pcm"));
    // The 600 frames make two whole blocks of 256, and the 88 frames left over give no output, so
    // two beams of 512 samples come out.
    assertEquals(2 * 512, y.length);
    assertEquals(2000 / 32768.0, y[0], 0);
    // Index 3 is the second beam of frame 1, an odd frame, so its sign is the opposite of index 0.
    assertEquals(-2000 / 32768.0, y[3], 0);
  }

  @Test
  public void failedInitsFreeTheirSlotsAndLockKeepsTheCurrentLook() throws Exception {
    // more failures than the engine has instance slots
    for (int i = 0; i < 9; i++) {
      try {
        new MellaTro(new File("missing.conf"));
        fail();
      } catch (RuntimeException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to initialize MellaTro"));
      }
    }
    // Nine failed constructions come first, so this one finds a free slot only if each failure
    // gave its slot back.
    MellaTro mt = new MellaTro(CONF);
    mt.setLook(0, 30);
    mt.lockBeam();
    assertTrue(mt.isBeamLocked());
    assertEquals(30, mt.getLook(0), 0);
    mt.close();
  }
}
