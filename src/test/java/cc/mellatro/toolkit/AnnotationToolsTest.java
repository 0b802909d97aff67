/*
 * Runs the annotation tools on files the tests build. WavCut and SpeechOceanWavCut cut utterances
 * out of a ramp recording at their annotated times and write a list of texts. VADEval scores
 * per-channel decisions against a TextGrid. GenerateTestSource and OraclePilot are run through
 * their mains, first on fixed paths created through work(...) and then on arguments given to them.
 */
package cc.mellatro.toolkit;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.ramp;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotationToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Takes triples of xmin, xmax and text, numbers the intervals from 1, and uses a fixed header
   * with xmax 3.
   */
  static String textGrid(String... intervals) {
    StringBuilder s = new StringBuilder("File type = \"ooTextFile\"\nxmin = 0\nxmax = 3\n");
    for (int i = 0; i < intervals.length; i += 3) {
      s.append("        intervals [" + (i / 3 + 1) + "]:\n            xmin = " + intervals[i]
          + "\n            xmax = " + intervals[i + 1] + "\n            text = \"" + intervals[i + 2] + "\"\n");
    }
    return s.toString();
  }

  /**
   * Parent folders are made first, and the text is encoded in the given charset, which is GBK
   * where a tool is expected to read GBK.
   */
  private static File write(File f, String text, String charset) throws Exception {
    f.getAbsoluteFile().getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
    return f;
  }

  @Test
  public void wavCutCutsTextGridUtterancesWithListAndSnr() throws Exception {
    // At 1000 Hz a ramp of 3000 samples lasts 3 s; the first cut sample, 500/32768, marks the 0.5
    // s start.
    File wav = writeWav(tmp.newFile("rec.wav"), 1000, 16, ramp(3000));
    File grid = write(tmp.newFile("rec.TextGrid"),
        textGrid("0", "0.5", "", "0.5", "1.0", "你好", "1.5", "2.0", "噪声"), "GBK");
    File out = tmp.newFolder("out");
    // Only the 0.5 to 1.0 s interval is written: the one with empty text and the one whose label
    // is passed with -x give no wav.
    new WavCut().exec(grid.getPath(), wav.getPath(), out.getPath(), "-x", "噪声");
    File utt = new File(out, "rec_utterance0.wav");
    // 501 frames are 0.5 to 1.0 s at 1000 Hz, counting both ends (samples 500 to 1000).
    assertHeader(utt, 1, 1000, 501);
    assertEquals(500 / 32768.0, readWav(utt)[0][0], 0);
    assertEquals("你好 (rec_utterance0.wav)\n",
        new String(Files.readAllBytes(new File(out, "rec_utterance.list").toPath()), "GBK"));
    assertTrue(new File(out, "rec.snr").isFile());
    assertEquals(1, out.list((d, n) -> n.endsWith(".wav")).length);
  }

  @Test
  public void speechOceanWavCutReadsBracketTimesAndDropsPunctuation() throws Exception {
    File wav = writeWav(tmp.newFile("so.wav"), 1000, 16, ramp(3000));
    // A header row comes first, then one row with the times in brackets; 1.0 to 1.2 s gives 201
    // frames with both ends counted.
    File ann = write(tmp.newFile("so.txt"), "编号 文本 是否有效\nu1 打开，空调。 有效 c1 [1.0][1.2]\n", "GBK");
    File out = tmp.newFolder("soout");
    new SpeechOceanWavCut().exec(ann.getPath(), wav.getPath(), out.getPath());
    assertHeader(new File(out, "so_utterance0.wav"), 1, 1000, 201);
    assertEquals("打开空调 (so_utterance0.wav)\n",
        new String(Files.readAllBytes(new File(out, "so_utterance.list").toPath()), "GBK"));
  }

  @Test
  public void vadEvalScoresEachChannelAgainstTheAnnotation() throws Exception {
    File grid = write(tmp.newFile("v.TextGrid"), textGrid("0", "0.2", "sil", "0.2", "0.5", "speech"), "UTF-8");
    // Blocks of 0.1 s: speech in blocks 2..5; channel 0 exact, channel 1 misses two and adds one.
    File res = write(tmp.newFile("v.txt"), "0 1\n0 0\n1 0\n1 0\n1 1\n1 1\n0 0\n0 0\n", "UTF-8");
    String log = stdout(() -> new VADEval().exec(grid.getPath(), res.getPath(), "0.1", "0", "0", "0"));
    assertTrue(log, log.contains("Miss rate:        0.00 0.50"));
    assertTrue(log, log.contains("False alarm rate: 0.00 0.25"));
    assertTrue(log, log.contains("Best channel: 0"));
  }

  @Test
  public void generateTestSourceMainLaysOutWakeAndAsrSessions() throws Exception {
    String base = "D:/data/project/低资源嵌入式/扫地机/音源/";
    // The wake clip is 500 samples at 1000 Hz (0.5 s) and the ASR clip 700 (0.7 s).
    writeWav(work(base + "TMJL_normalized_200/w1.wav"), 1000, 16, new double[500]);
    writeWav(work(base + "asrutt_normalized/a1.wav"), 1000, 16, new double[700]);
    write(work(base + "asrutt_normalized/uttlist.txt"), "a1 打开空调\n", "UTF-8");
    GenerateTestSource.main(null);
    // 30 s of silence, 0.5 s wake, 0.7 s ASR, 4 s session gap.
    assertHeader(work(base + "testsource.wav"), 1, 1000, 30000 + 500 + 700 + 4000);
    String ann = new String(Files.readAllBytes(work(base + "testsource.txt").toPath()), "UTF-8");
    // The annotation rows are tab-separated; the wake clip spans 30.0 to 30.5 s, after the
    // silence, and the ASR clip 30.5 to 31.2 s, right after it.
    assertTrue(ann, ann.contains("w1\t天猫精灵\t有效\tc1\t[F]\t无\t有\t平静\t无\t正常\t[30.0][30.5]"));
    assertTrue(ann, ann.contains("a1\t打开空调\t有效\tc1\t[F]\t无\t有\t平静\t无\t正常\t[30.5][31.2]"));

    // the user's arguments, when given, are taken
    File out = new File(tmp.newFolder("gen"), "mine.wav");
    // The ASR folder is given in both folder places, so the 700-sample clip comes twice, and
    // --isilent 1 shortens the leading silence to 1000 samples.
    GenerateTestSource.main(new String[] {work(base + "asrutt_normalized").getPath(), "打开空调",
        work(base + "asrutt_normalized").getPath(), work(base + "asrutt_normalized/uttlist.txt").getPath(),
        out.getPath(), "--isilent", "1"});
    assertHeader(out, 1, 1000, 1000 + 700 + 700 + 4000);
  }

  @Test
  public void oraclePilotMainMarksWakeWordIntervals() throws Exception {
    String grid = "D:/data/project/低资源嵌入式/扫地机/2020-07-06_扫地机实际数据/annotation/0511_1m_90db_1.TextGrid";
    write(work(grid), textGrid("0", "0.5", "", "0.5", "1.0", "天猫精灵", "1.0", "2.0", "打开空调"), "UTF-8");
    OraclePilot.main(null);
    File out = work(grid.replace(".TextGrid", ".wav"));
    assertHeader(out, 1, 16000, 16001 + 16000);
    double[] y = readWav(out)[0];
    // At 16 kHz the wake interval, 0.5 to 1.0 s, covers samples 8000 to 16000 at full scale, with
    // 0 on either side.
    assertEquals(0.0, y[7999], 0);
    assertEquals(32767 / 32768.0, y[8000], 0);
    assertEquals(32767 / 32768.0, y[16000], 0);
    assertEquals(0.0, y[16001], 0);

    // the user's arguments, when given, are taken
    File mine = write(tmp.newFile("mine.TextGrid"), textGrid("0", "1.0", "", "1.0", "2.0", "打开空调"), "UTF-8");
    // The output is written beside the given TextGrid, under the same name with .wav.
    OraclePilot.main(new String[] {mine.getPath(), "打开空调"});
    assertHeader(new File(mine.getParentFile(), "mine.wav"), 1, 16000, 32001 + 16000);
  }
}
