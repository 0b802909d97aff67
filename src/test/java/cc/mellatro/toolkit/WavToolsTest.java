/*
 * Runs the command-line WAV tools end to end. Each test writes input audio into a temporary folder
 * with the TestAudio helpers, calls a tool's exec with string arguments as a command line would,
 * and then reads the result back. It checks the header (channels, rate, frames) and chosen sample
 * values. The asserts rely on ramp giving frame t the value t/32768, so a value read from the
 * output shows which input frame it came from.
 */
package cc.mellatro.toolkit;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.ramp;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.tone;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * mkdirs lets a nested name such as split/sub be created in one step; the folder is returned
   * whether or not it already existed.
   */
  private File dir(String name) {
    File d = new File(tmp.getRoot(), name);
    d.mkdirs();
    return d;
  }

  @Test
  public void cutWritesEachInclusiveRangeBesideTheInput() throws Exception {
    File in = writeWav(new File(dir("cut"), "a.wav"), 16000, 16, ramp(1000));
    // Both ranges are inclusive, so each cut is 100 frames long and is named with a _start-end
    // suffix next to a.wav.
    new Cut().exec(in.getPath(), "100", "199", "500", "599");
    File out = new File(in.getParentFile(), "a_500-599.wav");
    assertHeader(out, 1, 16000, 100);
    // The first frame of the 500-599 cut holds ramp value 500.
    assertEquals(500 / 32768.0, readWav(out)[0][0], 0);
    assertTrue(new File(in.getParentFile(), "a_100-199.wav").isFile());
  }

  @Test
  public void excludeDropsTheGivenRanges() throws Exception {
    File in = writeWav(new File(dir("ex"), "a.wav"), 8000, 16, ramp(1000));
    File out = new File(tmp.getRoot(), "ex/b.wav");
    new Exclude().exec(in.getPath(), out.getPath(), "100", "200");
    // Exclude with 100 and 200 takes 1000 frames down to 900: frame 99 keeps value 99, and the
    // next output frame carries input frame 200.
    assertHeader(out, 1, 8000, 900);
    double[] y = readWav(out)[0];
    assertEquals(99 / 32768.0, y[99], 0);
    assertEquals(200 / 32768.0, y[100], 0);
  }

  @Test
  public void wavCatConcatenatesADirectoryInNameOrder() throws Exception {
    File d = dir("cat");
    // b.wav is written before a.wav, yet the output is expected to start with a's 0.25, so the
    // order follows the file names and not the order of creation.
    writeWav(new File(d, "b.wav"), 16000, 16, new double[] {0.5, 0.5});
    writeWav(new File(d, "a.wav"), 16000, 16, new double[] {0.25});
    File out = new File(tmp.getRoot(), "cat.wav");
    new WavCat().exec(out.getPath(), d.getPath());
    assertHeader(out, 1, 16000, 3);
    assertArrayEquals(new double[] {0.25, 0.5, 0.5}, readWav(out)[0], 0);
  }

  @Test
  public void mergeAndSelectArrangeChannels() throws Exception {
    File d = dir("merge");
    File mono = writeWav(new File(d, "m.wav"), 16000, 16, new double[] {0.1, 0.2});
    File st = writeWav(new File(d, "s.wav"), 16000, 16, new double[] {0.3, 0.4}, new double[] {0.5, 0.6});
    File merged = new File(tmp.getRoot(), "merged.wav");
    new Merge().exec(merged.getPath(), mono.getPath(), st.getPath());
    // The mono file adds one channel and the stereo file adds two, giving 3 channels of 2 frames.
    assertHeader(merged, 3, 16000, 2);

    File sel = new File(tmp.getRoot(), "sel.wav");
    // The channels are taken in the order given: merged channel 2 (the stereo file's second
    // channel) comes first, then channel 0 (the mono file).
    new Select().exec(merged.getPath(), sel.getPath(), "2", "0");
    assertHeader(sel, 2, 16000, 2);
    double[][] y = readWav(sel);
    assertEquals(readWav(st)[1][1], y[0][1], 0);
    assertEquals(readWav(mono)[0][1], y[1][1], 0);
  }

  @Test
  public void pcm2WavAddsAHeaderOfTheGivenFormat() throws Exception {
    File in = new File(dir("pcm"), "rec.pcm");
    try (FileOutputStream out = new FileOutputStream(in)) {
      // These are little-endian 16-bit frames of two channels: frame 0 is 0x4000 (0.5) and 0xC000
      // (-0.5), and frame 1 is 1 and 2.
      out.write(new byte[] {0, 0x40, 0, (byte) 0xC0, 1, 0, 2, 0});
    }
    new PCM2Wav().exec(in.getPath(), "8000", "16", "2");
    File out = new File(in.getParentFile(), "rec.wav");
    assertHeader(out, 2, 8000, 2);
    double[][] y = readWav(out);
    assertArrayEquals(new double[] {0.5, 1 / 32768.0}, y[0], 0);
    assertArrayEquals(new double[] {-0.5, 2 / 32768.0}, y[1], 0);

    // 8-bit PCM is signed, 8-bit wave unsigned
    File in8 = new File(dir("pcm8"), "rec.pcm");
    // As signed bytes these are -128, 16 and -16; adding 128 gives the expected unsigned 0, 0x90
    // and 0x70.
    java.nio.file.Files.write(in8.toPath(), new byte[] {(byte) 0x80, 0x10, (byte) 0xF0});
    new PCM2Wav().exec(in8.getPath(), "8000", "8", "1");
    byte[] wav = java.nio.file.Files.readAllBytes(new File(in8.getParentFile(), "rec.wav").toPath());
    // Bytes 44 to 46 are the first bytes after a 44-byte header.
    assertArrayEquals(new byte[] {0, (byte) 0x90, 0x70}, java.util.Arrays.copyOfRange(wav, 44, 47));
  }

  @Test
  public void wavSplitCutsFixedDurationsIntoAMirroredTree() throws Exception {
    File in = dir("split/sub");
    // 2500 frames at 1000 Hz last 2.5 s, so 1 s segments come out as 1000, 1000 and 500 frames,
    // and the third segment starts at frame 2000.
    writeWav(new File(in, "long.wav"), 1000, 16, ramp(2500));
    File out = new File(tmp.getRoot(), "splitout");
    // The input root is split, so its sub folder is mirrored under the output root.
    new WavSplit().exec(new File(tmp.getRoot(), "split").getPath(), out.getPath(), "1");
    assertHeader(new File(out, "sub/long_seg0000.wav"), 1, 1000, 1000);
    File last = new File(out, "sub/long_seg0002.wav");
    assertHeader(last, 1, 1000, 500);
    assertEquals(2000 / 32768.0, readWav(last)[0][0], 0);
  }

  @Test
  public void mixAddsGainedNoiseAndReportsTheSnr() throws Exception {
    File d = dir("mix");
    File speech = writeWav(new File(d, "speech.wav"), 16000, 16, tone(500, 16000, 1000, 0.4));
    File noise = writeWav(new File(d, "noise.wav"), 16000, 16, tone(1500, 16000, 300, 0.4));
    File out = new File(tmp.getRoot(), "mixed.wav");
    // The speech gain is 0 dB and the noise gain is -6 dB, and both tones have amplitude 0.4, so
    // the reported SNR is 6.0 dB.
    String log = stdout(() -> new Mix().exec(speech.getPath(), "0", noise.getPath(), "-6", out.getPath()));
    assertTrue(log, log.matches("(?s).*Total SNR \\(dB\\): 6\\.0.*"));
    // Three whole blocks of 320 frames; the noise loops after 300 frames.
    assertHeader(out, 1, 16000, 960);
    double[] y = readWav(out)[0];
    // 10^(-6/20) is about 0.501, the amplitude factor for -6 dB.
    double g = Math.sqrt(Math.pow(10, -0.6));
    // Output frame 310 is speech frame 310 plus the gained noise frame 10, because the 300-frame
    // noise wraps around.
    assertEquals(readWav(speech)[0][310] + g * readWav(noise)[0][10], y[310], 1e-4);
  }

  @Test
  public void normalizeMatchesTheTargetLevelAndRejectsSaturationAndSilence() throws Exception {
    // A tone of amplitude 0.5 has mean power 0.5²/2 = 0.125, the level the normalized output must
    // match.
    File target = writeWav(new File(tmp.getRoot(), "target.wav"), 16000, 16, tone(300, 16000, 3200, 0.5));
    File in = dir("norm");
    writeWav(new File(in, "quiet.wav"), 16000, 16, tone(700, 16000, 3200, 0.05));
    // One 0.9 sample in an otherwise silent file.
    double[] spike = new double[3200];
    spike[10] = 0.9;
    writeWav(new File(in, "spike.wav"), 16000, 16, spike);
    writeWav(new File(in, "silent.wav"), 16000, 16, new double[3200]);
    File out = dir("normout");
    String log = stdout(() -> new Normalize().exec(target.getPath(), in.getPath(), out.getPath()));
    assertTrue(log, log.contains("DONE: " + new File(in, "quiet.wav")));
    // Neither the spike file nor the all-zero file may produce an output file.
    assertFalse(new File(out, "spike.wav").exists());
    assertFalse(new File(out, "silent.wav").exists());
    File y = new File(out, "quiet.wav");
    assertHeader(y, 1, 16000, 3200);
    double p = 0;
    for (double v : readWav(y)[0]) p += v * v;
    // The mean square over 3200 frames must be within 1e-3 of the target's 0.125.
    assertEquals(0.125, p / 3200, 1e-3);
  }

  @Test
  public void sc2to12AndScBatchConvertDecodeRawArrayRecordings() throws Exception {
    File in = dir("sc");
    cc.mellatro.TestAudio.writePcm16(new File(in, "rec.pcm"), cc.mellatro.TestAudio.soundConnStream(25, 6));
    File out12 = new File(dir("sc12"), "rec_12ch.wav");
    // SC2to12 writes a 12-channel file named rec_12ch.wav into the output folder.
    new SC2to12().exec(in.getPath(), out12.getParent());
    assertHeader(out12, 12, 16000, 25);
    assertEquals(700 / 32768.0, readWav(out12)[6][0], 0);

    File out = dir("scout");
    // Channels 7 and 0 are selected, in that order. The output keeps the name rec.pcm, but the
    // header check shows that it is a WAV file.
    new SCBatchConvert().exec(in.getPath(), out.getPath(), "7", "0");
    File sel = new File(out, "rec.pcm");
    assertHeader(sel, 2, 16000, 25);
    assertEquals(800 / 32768.0, readWav(sel)[0][0], 0);
    assertEquals(102 / 32768.0, readWav(sel)[1][2], 0);
  }
}
