/*
 * Checks three rules of signal I/O: written WAV samples are clipped to 16 bits under a header that
 * still gives the channels, rate and frames; PCMSource.readSamples returns a short count at the
 * end of the stream, then zero, after which readFrame throws EOFException; and WaveClips, looping
 * over its files, keeps only the current file open, which is counted through /proc/self/fd.
 */
package cc.mellatro.sio;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the signal I/O that the tools and the flow rest on. */
public class SignalIOTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void waveSamplesAreClippedToFullScaleUnderAReadableHeader() throws Exception {
    // Each array is one channel: 1.0, 1.5 and 2.0 clip to 32767/32768, -2.0 clips to -1.0, and
    // -1.0 itself fits exactly.
    File f = writeWav(tmp.newFile("a.wav"), 8000, 16,
        new double[] {0.0, 0.5, 1.0, -1.0, 1.5},
        new double[] {-3856 / 32768.0, 3855 / 32768.0, -0.25, 2.0, -2.0});
    assertHeader(f, 2, 8000, 5);
    double top = 32767 / 32768.0;
    double[][] expected = {{0.0, 0.5, top, -1.0, top}, {-3856 / 32768.0, 3855 / 32768.0, -0.25, top, -1.0}};
    double[][] x = readWav(f);
    for (int m = 0; m < 2; m++) assertArrayEquals(expected[m], x[m], 0);
  }

  @Test
  public void readSamplesReturnsShortCountAtTheEndThenZero() throws Exception {
    // Three frames and a half: the partial frame ends the stream.
    byte[] raw = {1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7};
    // These are 16-bit little-endian stereo frames (1,2), (3,4) and (5,6), followed by a lone byte
    // 7 that is too short to be a frame.
    PCMSource source = new PCMSource(16, 2, new ByteArrayInputStream(raw));
    double[][] buf = new double[2][2];
    // The buffer holds 2 frames, so the first read fills it and the second returns only frame
    // (5,6).
    assertEquals(2, source.readSamples(buf));
    assertEquals(1, source.readSamples(buf));
    // The buffer is indexed by channel first, then by frame.
    assertEquals(5 / 32768.0, buf[0][0], 0);
    assertEquals(6 / 32768.0, buf[1][0], 0);
    assertEquals(0, source.readSamples(buf));
    try {
      source.readFrame(new double[2]);
      fail();
    } catch (EOFException e) {
      // expected
    }
  }

  @Test
  public void loopedClipsKeepOnlyTheCurrentClipOpen() throws Exception {
    File a = writeWav(tmp.newFile("a.wav"), 8000, 16, new double[] {0.1, 0.2});
    File b = writeWav(tmp.newFile("b.wav"), 8000, 16, new double[] {0.3});
    WaveClips clips = new WaveClips(true, a, b);
    double[] frame = new double[1];
    double[] read = new double[9];
    // Clips of 2 and 1 frames give 9 reads that cycle a, b three times over.
    for (int t = 0; t < 9; t++) {
      clips.readFrame(frame);
      read[t] = frame[0];
    }
    assertArrayEquals(new double[] {0.1, 0.2, 0.3, 0.1, 0.2, 0.3, 0.1, 0.2, 0.3}, read, 1e-4);
    // The last read came from b, so only that file may still be open.
    assertEquals(1, openFilesIn(tmp.getRoot()));
    clips.close();
  }

  static int openFilesIn(File dir) throws Exception {
    int n = 0;
    // Each entry is a link to an open file, and getCanonicalPath resolves it so it can be compared
    // with the folder.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      if (fd.getCanonicalPath().startsWith(dir.getCanonicalPath())) n++;
    }
    return n;
  }
}
